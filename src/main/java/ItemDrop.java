/** A healing potion that an enemy drops. */
public class ItemDrop extends EnemyBullet {

    public void init() {
        super.init();
        this.attributes[7] = GameData.armorData[0][0];
    }

    public void pickUp(PlayerActor p) {
        p.addItemToBag(Equipment.create((short) 1, (short) 0), true);
        // Flag 8192 takes the drop out of the field once it is picked up.
        setFlag(8192);
    }
}
