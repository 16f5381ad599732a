/** An actor that the hero's hits do not knock back. */
public abstract class SturdyActor extends Entity {
}
