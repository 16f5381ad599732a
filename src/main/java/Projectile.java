/** A flying actor that follows a path without taking part in solidity or facing. */
public abstract class Projectile extends Entity {
}
