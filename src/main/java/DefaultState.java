/**
 * An Entity that reports itself inactive and has no frame data or animation; init builds a 20-slot
 * stats array and copies attributes 15 to 20 into slots 14 to 19.
 */
public final class DefaultState extends Entity {
   public final boolean isActive() {
      return false;
   }

   public final byte[][] getFrameData() {
      return null;
   }

   public final void init() {
      this.stats = new short[20];
      this.stats[14] = this.attributes[15];
      this.stats[15] = this.attributes[16];
      this.stats[16] = this.attributes[17];
      this.stats[17] = this.attributes[18];
      this.stats[18] = this.attributes[19];
      this.stats[19] = this.attributes[20];
   }

   public final void refreshAnimation() {
   }
}
