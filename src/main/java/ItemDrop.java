/** A dropped item rather than coins. */
public class ItemDrop extends EnemyBullet {
}
