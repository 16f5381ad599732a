/** A summoned actor whose state timer runs on across state changes. */
public abstract class Summon extends Entity {
}
