/**
 * One skill of player 0. level is a row index into SkillTable, which supplies cost, mana cost,
 * title, slot and descriptions. Points are taken from and refunded to player 0's stats[11];
 * upgrade, reset, levelUp and undoLevelUp call recomputeStats(2) after changing state, while
 * advance does not. type selects one of four hotkey masks, and swapType exchanges types and key
 * bindings with another skill.
 */
public final class SkillNode {
   /**
    * Row index into SkillTable; describeLevel and getDescription treat a level ending in 9 as the
    * last of its group.
    */
   private int level;
   /**
    * Count of upgrades. Types below 4 start at 1, and undoLevelUp keeps that first one.
    */
   private int upgrades;
   private boolean unlocked;
   /**
    * Only levelUp adds to this total, and undoLevelUp refunds it.
    */
   private int pointsSpent;
   /**
    * Index into hotkeyMasks for types 0 to 3; the one-argument constructor uses 5.
    */
   private int type;
   private int cooldown;
   private int cooldownMax;
   /**
    * Messages indexed by levelUp's result codes 0, 1 and 2.
    */
   public static final String[] messages = new String[]{"加点成功!", "技能点不够!", "等级已满!"};
   /**
    * Mask values matched against column 0 of player 0's sequenceKeys by swapType.
    */
   private static int[] hotkeyMasks = new int[]{32, 128, 2048, 8192};

   public SkillNode(int level) {
      this(level, 5);
   }

   public SkillNode(int level, int type) {
      this.level = level;
      this.upgrades = 0;
      this.unlocked = false;
      this.pointsSpent = 0;
      this.type = type;
      this.cooldownMax = 250;
      this.cooldown = 0;
      // Types below 4 start unlocked with one upgrade already counted, which is the baseline
      // undoLevelUp stops at.
      if(type < 4) {
         this.upgrades = 1;
         this.unlocked = true;
      }

   }

   public final int getLevel() {
      return this.level;
   }

   public final int getUpgrades() {
      return this.upgrades;
   }

   public final int getType() {
      return this.type;
   }

   public final int getPointsSpent() {
      return this.pointsSpent;
   }

   public final int getCooldownMax() {
      return this.cooldownMax;
   }

   public final int getCooldown() {
      return this.cooldown;
   }

   public final void setType(int type) {
      this.type = type;
   }

   public final void setPointsSpent(int pointsSpent) {
      this.pointsSpent = pointsSpent;
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final void setUpgrades(int upgrades) {
      this.upgrades = upgrades;
   }

   public final void setUnlocked(boolean unlocked) {
      this.unlocked = unlocked;
   }

   public final void setCooldownMax(int cooldownMax) {
      this.cooldownMax = cooldownMax;
   }

   /**
    * Negative values are clamped to 0, so callers can subtract past zero.
    */
   public final void setCooldown(int cooldown) {
      this.cooldown = cooldown;
      if(this.cooldown < 0) {
         this.cooldown = 0;
      }

   }

   public final boolean isUnlocked() {
      return this.unlocked;
   }

   public final boolean isAwakened() {
      // A value of 2 in column 1 of the level's row marks the skill as awakened.
      return SkillTable.values[this.level][1] == 2;
   }

   public final short[] getEffects() {
      return SkillTable.effects[this.level];
   }

   public final int getCost() {
      return SkillTable.values[this.level][6];
   }

   private int getNextCost() {
      return SkillTable.values[this.level + 1][6];
   }

   public final int getManaCost() {
      return SkillTable.values[this.level][7];
   }

   public final int getTitleId() {
      return SkillTable.values[this.level][0];
   }

   private String describeLevel(boolean next) {
      // A level ending in 9 has no next level to describe. For example, level 19 returns the
      // max-level text, while level 12 with next set reads descriptions row 13.
      if(next && this.level % 10 == 9) {
         return "已到最高等级!";
      } else {
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(next?"下级,":"本级,");
         buffer.append(SkillTable.descriptions[next?this.level + 1:this.level][1]);
         return buffer.toString();
      }
   }

   /**
    * Builds lines separated by '&': the point cost, this level's text and, when unlocked, the next
    * level's text. A locked skill shows the current level's cost; an unlocked one shows the next
    * level's cost, except at a level ending in 9, where the current cost is shown.
    */
   public final String getDescription() {
      StringBuffer buffer = new StringBuffer();
      if(!this.unlocked) {
         buffer.append("&需要");
         buffer.append(this.getCost());
         buffer.append("点技能点开启");
      } else {
         buffer.append("&需要");
         buffer.append(this.level % 10 == 9 ? this.getCost() : this.getNextCost());
         buffer.append("点技能点");
      }

      buffer.append("&");
      buffer.append(this.describeLevel(false));
      if(this.unlocked) {
         buffer.append("&");
         buffer.append(this.describeLevel(true));
      }

      return buffer.toString();
   }

   public final boolean upgrade() {
      // Spends the current level's cost and counts an upgrade without changing level; if stats[11]
      // is too low, it returns false and changes nothing.
      if(Game.players[0].stats[11] < this.getCost()) {
         return false;
      } else {
         Game.players[0].stats[11] -= this.getCost();
         ++this.upgrades;
         this.unlocked = true;
         Game.players[0].recomputeStats((byte)2);
         return true;
      }
   }

   public final void reset() {
      // The first counted upgrade (at construction for types below 4, or by upgrade) never raised
      // level, so only the ones after it are subtracted.
      this.level -= Math.max(this.upgrades - 1, 0);
      this.upgrades = 0;
      this.unlocked = false;
      Game.players[0].recomputeStats((byte)2);
   }

   /**
    * Raises level and upgrade count like levelUp, but spends no points and does not recompute
    * stats.
    */
   public final void advance() {
      ++this.level;
      ++this.upgrades;
      this.unlocked = true;
   }

   // 0 = upgraded, 1 = not enough points, 2 = already at max level
   public final int levelUp() {
      // A value of -1 in column 2 marks the top level. Otherwise the next level's cost is paid and
      // added to pointsSpent, and both level and upgrades rise by one.
      if(SkillTable.values[this.level][2] == -1) {
         return 2;
      } else if(Game.players[0].stats[11] < this.getNextCost()) {
         return 1;
      } else {
         Game.players[0].stats[11] -= this.getNextCost();
         this.pointsSpent += this.getNextCost();
         ++this.level;
         ++this.upgrades;
         Game.players[0].recomputeStats((byte)2);
         int awakenedCount = 0;
         int otherCount = 0;

         for(int i = 0; i < Game.players[0].skills.length; ++i) {
            if(SkillTable.values[Game.players[0].skills[i].level][2] == -1) {
               if(Game.players[0].skills[i].isAwakened()) {
                  ++awakenedCount;
                  if(awakenedCount == 4) {
                  }
               } else {
                  ++otherCount;
               }
            }
         }

         return 0;
      }
   }

   public final short getSlot() {
      return SkillTable.values[this.level][9];
   }

   /**
    * With only the base upgrade there is nothing to undo. Otherwise all points spent through
    * levelUp are refunded and level returns to the base. For example, level 5, upgrades 3 and
    * pointsSpent 40 become level 3, upgrades 1, with 40 points given back.
    */
   public final boolean undoLevelUp() {
      if(this.upgrades == 1) {
         return false;
      } else {
         Game.players[0].stats[11] += this.pointsSpent;
         this.pointsSpent = 0;
         this.level -= this.upgrades - 1;
         this.upgrades = 1;
         Game.players[0].recomputeStats((byte)2);
         return true;
      }
   }

   public final void swapType(int newType) {
      if(this.type == newType) {
         return;
      }

      int newSlot = 0;
      int oldSlot = 0;

      // Searching from row 1, finds the sequenceKeys row holding the new type's mask and the row
      // holding this type's mask, then exchanges the two masks. A mask that is not found leaves
      // its slot at row 0.
      for(int i = 1; i < Game.players[0].sequenceKeys.length; ++i) {
         if(Game.players[0].sequenceKeys[i][0] == hotkeyMasks[newType]) {
            newSlot = i;
         } else if(Game.players[0].sequenceKeys[i][0] == hotkeyMasks[this.type]) {
            oldSlot = i;
         }
      }

      Game.players[0].sequenceKeys[newSlot][0] = hotkeyMasks[this.type];
      Game.players[0].sequenceKeys[oldSlot][0] = hotkeyMasks[newType];

      // the skill that held the new type takes over the old one
      for(int i = 0; i < Game.players[0].skills.length; ++i) {
         // This skill's type changes only when another skill already holds newType.
         if(Game.players[0].skills[i].type == newType) {
            Game.players[0].skills[i].type = this.type;
            this.type = newType;
            return;
         }
      }

   }
}
