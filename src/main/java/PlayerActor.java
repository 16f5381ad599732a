/*
 * Runs the player's hero. On each update, updateState turns key presses into an input state
 * through readKeys and the keySequences table. It then steps a state machine keyed on
 * attributes[3], and setState handles every transition, checking mana and cooldowns for skills and
 * resetting the combo and grab bookkeeping. At a frame's hit event, attackTargets strikes enemies
 * and objects and feeds the combo clock, the gauge and the static crit, hit and cast flags, which
 * paint later turns into effects. recomputeStats rebuilds stats from the level growth tables, worn
 * items in itemsById, awakened skills and the set bonus, and the equip, bag and pet methods call
 * it when those inputs change. In town the same update and paint calls take a separate path that
 * only walks and steers a compass marker toward nearby chests.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerActor extends Entity
{
   /**
    * Maps each state number to its frame; with these rows, every state from 0 to 43 plays the
    * frame of the same number. refreshAnimation reads it for every state except 33 and 100.
    */
   private static short[][] stateFrameTable = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 },
         { 16 }, { 17 }, { 18 }, { 19 }, { 20 }, { 21 }, { 22 }, { 23 }, { 24 }, { 25 }, { 26 }, { 27 }, { 28 }, { 29 }, { 30 }, { 31 }, { 32 }, { 33 },
         { 34 }, { 35 }, { 36 }, { 37 }, { 38 }, { 39 }, { 40 }, { 41 }, { 42 }, { 43 } };

   /**
    * Input state set by readKeys on each update: 0 for none, 1 to 4 for the four plain direction
    * keys, and otherwise the seqInput column of a completed keySequences row. updateState and
    * updateTarget switch on it.
    */
   private int input;
   /**
    * Set during a battle update when the new savedDirection is the opposite of the current facing
    * attributes[15]; states 1 and 2 drop to idle on it.
    */
   private boolean reversing;
   /**
    * Which basic attack hit is playing, 0 to 2 for states 5, 6 and 7. setState sets it on entering
    * those states and clears it when leaving state 0.
    */
   private int comboIndex;
   /**
    * Combo clock. Each hit rounds it up to a multiple of ticksPerCombo, so comboTicks /
    * ticksPerCombo is the combo count that paint draws.
    */
   public int comboTicks;
   /**
    * Added to comboTicks on each update when positive; at zero or below the clock advances by 1
    * instead.
    */
   public int comboRate;
   public int bonusTicks;
   public int comboCount;
   /**
    * Shared countdown, set to 40 on entering states 20, 23, 27, 33 and 34, and on entering a skill
    * state only when the cast is accepted. A battle update lowers it by one while it is 0 or more,
    * so it rests at -1, and isActive stays false while it is above 0.
    */
   private static int cooldown = -1;
   /**
    * When true, recomputeStats adds GameMenuScreen.setBonusStats to the totals.
    */
   public static boolean hasSetBonus = false;
   /**
    * Ids recorded by markSeen, stored as strings so that Vector.contains compares them by value.
    */
   private Vector seenIds = new Vector();

   /**
    * One node per skill slot, built in init from every second entry of the job's GameData.skillIds
    * row; slots 0 to 3 back states 11 to 14.
    */
   SkillNode[] skills = new SkillNode[8];

   /**
    * Frame counter for paintGauge. It starts at 49, so nothing is drawn until attackTargets sets
    * it to 0 on a hit.
    */
   public int gaugeTicks = 49;
   /**
    * Totals rebuilt by recomputeStats, one per growth table column. Entries 1, 3, 4, 5, 6, 7 and 8
    * feed stats 3, 5, 6, 7, 8, 1 and 32, entries 9 and 10 are percentages, and column 11 goes to
    * expToLevel instead.
    */
   public short[] statValues = new short[12];
   /**
    * Counts up from 0 within a level; paint levels up once it reaches expToLevel, which
    * recomputeStats takes from column 11 of the growth table.
    */
   public int exp;
   public int expToLevel;
   /**
    * Starts one short of Game.ticksPerSecond, so the first battle update in a non-acting state
    * already gives a mana tick.
    */
   private int idleTicks = (int)(Game.ticksPerSecond - 1L);
   /**
    * Set to 50 by each battle update; divides comboTicks into combo counts.
    */
   int ticksPerCombo;
   int spawnX2;
   /**
    * Running total of damage in takeHit, including hits that config[31] capped to leave 1 health.
    */
   int damageTaken;
   /**
    * Best combo count, stored when the combo clock is cleared.
    */
   int maxCombo;
   public byte facing;
   public boolean isHurt;
   public boolean isDead;
   /**
    * Set when attackTargets or state 38 strikes something at a hit frame, and cleared at the start
    * of the next strike. While it is set, updateState does not add the frame delay to
    * animFrame[1].
    */
   private boolean hitLanded = false;
   /**
    * Attack presses buffered during a basic attack; setState clears it on entering states 5 to 7.
    */
   private int queuedAttacks = 0;
   /**
    * Animation state for the demo-mode shadow. paint replaces it with a fresh two-element array on
    * each call, so its frame entry stays 0.
    */
   private short[] shadowAnim = null;
   /**
    * Score last drawn by paint, so the score digits are rebuilt only when the score changes; it is
    * cleared together with the combo.
    */
   private int lastScore = 0;
   /**
    * When set, the next paint redraws the score and combo digits and clears it.
    */
   static boolean scoreChanged;
   /**
    * Set by attackTargets for the last hit, with one of the pair true and the other false. paint
    * plays the matching effect at effectX/effectY once its fixed effect slot is free, then clears
    * the flag.
    */
   private static boolean critHit;
   private static boolean plainHit;
   /**
    * Whether fixed effect slots 2, 5, 7 and 0 are still playing. paint refreshes each one before
    * deciding to start a new effect in that slot.
    */
   private boolean castEffectOn;
   private boolean critEffectOn;
   private boolean hitEffectOn;
   private boolean levelUpEffectOn;
   /**
    * Counts paints since the last level-up. levelingUp is cleared only once this is non-zero, so
    * the level-up effect gets one paint to register.
    */
   private static int animTimer;
   /**
    * Set by setState on a fresh entry into states 11 to 14; paint starts the cast effect in fixed
    * slot 2 from it.
    */
   private static boolean isCasting;
   /**
    * World position of the last enemy hit; paint subtracts the camera to place the hit spark
    * there.
    */
   private static int effectX;
   private static int effectY;
   public int[][] sequenceKeys = new int[][] { new int[0], { 65 }, { 4098 }, { 260 }, { 1032 }, { 32 }, { 128 }, { 2048 }, { 8192 }, { 262656 }, { 262656 } };
   // column indices into keySequences rows
   private static int seqProgress = 0;
   private static int seqPriority = 1;
   private static int seqTimer = 2;
   private static int seqHold = 3;
   private static int seqInput = 4;
   private static int seqTimeout = 5;
   // key sequences: progress (-2 disabled, -1 complete), priority, timer, hold flag, resulting input state, timeout
   private int[][] keySequences = new int[][] { { -2, -1, 0, 1, 0, 1 }, { 0, 0, 0, 1, 1, 1 }, { 0, 0, 0, 1, 2, 1 }, { 0, 0, 0, 1, 3, 1 }, { 0, 0, 0, 1, 4, 1 }, { 0, 1, 0, 0, 19, 6 }, { 0, 1, 0, 0, 20, 6 }, { 0, 1, 0, 0, 21, 6 }, { 0, 1, 0, 0, 22, 6 }, { 0, 2, 0, 0, 18, 1 }, { 0, 2, 0, 1, 18, 1 } };
   /**
    * Game.actors index of the enemy held after updateTarget's grab, or -1. setState clears it on
    * states 1 and 5 to 7, and takeHit releases the enemy back to state 1.
    */
   int grabbedSlot = -1;
   /**
    * True from a level-up in paint until the level-up effect in fixed slot 0 has finished.
    */
   boolean levelingUp = false;
   /**
    * Owned equipment keyed by the string form of getId(); the equip slots stats[22] to stats[26]
    * hold these ids.
    */
   public Hashtable itemsById = new Hashtable();
   /**
    * Stackable bag items keyed by id string; attrs[2] holds the stack count.
    */
   public Hashtable bagItems = new Hashtable();
   /**
    * Only its size is read here: addItemStack treats 6 entries as full.
    */
   public Hashtable petQueue = new Hashtable(6);
   /**
    * Pet in play, or null. Its stats[21] cuts skill mana cost, its stats[26] cuts skill cooldown,
    * and with stats[17] equal to 3 it raises the crit rate.
    */
   public General activePet = null;
   public int levelUps = 0;
   /**
    * Full gold total; stats[10] mirrors it, capped at 32767.
    */
   public int gold;
   /**
    * Indexed by the value equipItem returns.
    */
   public static final String[] equipMessages = { "装备成功", "等级不够", "这是其他职业的装备", "这件装备你已经穿上了" };
   /**
    * Indexed by the value useItem returns.
    */
   public static final String[] useMessages = { "使用成功!", "没有此物品!", "怒气值已满!", "生命值已满!", "生命值怒气值已满" };
   /**
    * Grows by Game.elapsed on every paint.
    */
   public int totalMoves;
   public boolean frozen;
   public boolean stunned;
   /** Normal damage bonus and combo damage bonus, percent, from the equipment sets. */
   public int damageBonus;
   public int comboBonus;
   /** 0 for the first round of play, 1 for the second (stronger gear, higher levels). */
   public int mode;
   /** A save left in the middle of a stage, and whether it was taken up again. */
   public boolean suspended;
   public boolean resumed;
   /** In a stage rather than between them. */
   public boolean inStage;
   public int expCurrent;
   public int expMax = 1;
   public boolean inTown;
   public short jobType;
   private static short[] townWalkActions = new short[] { 2, 1, 0, 0, 2, 1, 0, 0 };
   /**
    * Compass marker for town chests. markerStep eases toward markerTarget while the marker slides
    * in or out, and markerPhase selects the drawing in paint: 0 hidden, 1 sliding in, 2 shown and
    * flashing, 3 sliding out, 4 at a chest. markerRange keeps the last chest distance between 10
    * and 64 and sets the flash rate, and markerTicks counts paints between flashes.
    */
   private int markerStep;
   private int markerTarget = 18;
   public boolean hasChests;
   /**
    * Game.actors indexes of the town chests, with -1 once a chest is taken; setInTown copies the
    * taken marks from the save.
    */
   public int[] chestSlots;
   private byte markerPhase;
   private int markerRange;
   private int markerTicks;
   /**
    * Index into chestSlots of a chest within 9 units, or -1; input 18 in town opens it.
    */
   public int selectedChest;
   /**
    * The chestSlots index the marker is tracking; when a different chest comes in range, the
    * slide-in restarts.
    */
   private int markedChest = -1;
   /**
    * Loaded by setInTown on entering town and released on leaving.
    */
   private static Image compassImage;
   private static Image shineImage1;
   private static Image shineImage2;

   /**
    * Adds id only once; a repeated id leaves the list unchanged.
    */
   public final void markSeen(int id)
   {
      if (!this.seenIds.contains(String.valueOf(id)))
         this.seenIds.addElement(String.valueOf(id));
   }

   /**
    * Sets up a new hero of Game.playerJob. It copies five base values from attributes 23 to 27
    * into stats, empties the five equipment slots, builds the skills from the job's skill list and
    * computes level-1 stats with full health and mana. Game.playerJob must be set first, because
    * it selects both the growth row and the skill row.
    */
   public final void init()
   {
      // A fresh array replaces any previous one, so the equipment slots, level and all derived
      // values start over.
      stats = new short[33];
      stats[15] = attributes[23];
      stats[16] = attributes[24];
      stats[12] = attributes[25];
      stats[17] = attributes[26];
      stats[18] = attributes[27];
      stats[20] = (short)Game.playerJob;
      stats[22] = -1;
      stats[23] = -1;
      stats[24] = -1;
      stats[25] = -1;
      stats[26] = -1;
      attributes[6] = (short)Game.playerJob;
      short[] jobSkills = GameData.skillIds[stats[20]];
      // Only even entries of the skill id row are used, one per slot; slot 3, for example, reads
      // entry 6.
      for (int i = 0; i < 8; ++i)
         this.skills[i] = new SkillNode(jobSkills[i << 1], i);

      // The level must be set before recomputeStats, which reads stats[0]; mode 0 also fills
      // health and mana.
      stats[0] = 1;
      recomputeStats((byte)0);
      attributes[3] = 0;
      savedDirection = attributes[15];
      animDirection = attributes[16];
      // Clears the shared cooldown, so a previous game cannot keep isActive false.
      cooldown = -1;
      // Three of each starting potion go into Game.players[0]'s bag; addItemToBag merges an item
      // into a stored one when Equipment.isSameName matches.
      for (int i = 0; i < 3; ++i)
      {
         Equipment healPotion = Equipment.create((short)1, (short)0);
         Game.players[0].addItemToBag(healPotion, false);
         Equipment manaPotion = Equipment.create((short)1, (short)4);
         Game.players[0].addItemToBag(manaPotion, false);
      }
   }

   /**
    * Takes each worn item off and puts it back through equipItem, so the job and level checks run
    * again; an item that no longer passes them leaves its slot empty. Each step calls
    * recomputeStats without refilling health and mana.
    */
   public final void reequipAll()
   {
      for (int i = 0; i < 5; ++i)
         if (stats[i + 22] != -1)
         {
            Equipment item = (Equipment)this.itemsById.get(String.valueOf(stats[i + 22]));
            unequipSlot(item.getId());
            equipItem(item);
         }
   }

   /**
    * Plays the gauge fill for 49 frames after gaugeTicks is set to 0 on a hit. Once it reaches 49
    * it stops until the next reset.
    */
   public final void paintGauge(Graphics graphics)
   {
      // Draws only while gaugeTicks is 0 to 48, advancing it on each paint; at 49 it stops until
      // the next hit.
      if (this.gaugeTicks % 50 < 49)
      {
         ++this.gaugeTicks;
         graphics.drawImage(Game.gaugeFrame, 228, 88, 10);
         // The offset grows with gaugeTicks, so less of the bar is drawn each paint. With a
         // 100-pixel bar and gaugeTicks 25, the offset is 50 and the right half is drawn, anchored
         // top-right at x 226.
         int offset = this.gaugeTicks * Game.gaugeBar.getWidth() / 50;
         graphics.drawRegion(Game.gaugeBar, offset, 0, Game.gaugeBar.getWidth() - offset, Game.gaugeBar.getHeight(), 0, 226, 87, 24);
      }
   }

   /**
    * Rebuilds derived stats from level growth, equipment, passive skills and the set bonus stats.
    * Mode 0 also refills health and mana to their maximums.
    */
   public final void recomputeStats(byte mode)
   {
      // A fresh array, so every total is rebuilt from the tables and nothing carries over from a
      // previous call.
      this.statValues = new short[12];
      short level = stats[0];
      for (int i = 0; i < 12; ++i)
      {
         short cubic = GameData.growthTable[stats[20]][i][0];
         short square = GameData.growthTable[stats[20]][i][1];
         short linear = GameData.growthTable[stats[20]][i][2];
         short base = GameData.growthTable[stats[20]][i][3];
         // Cubic growth per stat, with each term divided by 100 separately: level 10 with
         // coefficients 5, 20, 300 and 5000 gives 50 + 20 + 30 + 50 = 150.
         int value = level * level * level * cubic / 100 + level * level * square / 100 + level * linear / 100 + base / 100;
         if (i == 11)
            this.expToLevel = value;
         else
            this.statValues[i] = (short)value;
      }
      // Movement step from level growth alone, kept so that stats[21] below can hold the part
      // added by gear, skills and the set bonus.
      stats[1] = this.statValues[7];
      // Adds the stat arrays of the five worn items; each slot id must be a key of itemsById.
      for (int i = 0; i < 5; ++i)
      {
         if (stats[i + 22] != -1)
         {
            Equipment item = (Equipment)this.itemsById.get(String.valueOf(stats[i + 22]));
            short[] itemStats = item.getStats();
            for (int k = 0; k < 12; ++k)
               this.statValues[k] += itemStats[k];
         }
      }
      // Only skills that have upgrades and are awakened add their effect arrays.
      for (int i = 0; i < this.skills.length; ++i)
         if ((this.skills[i].getUpgrades() != 0) && (this.skills[i].isAwakened()))
         {
            short[] skillBonus = this.skills[i].getEffects();
            for (int k = 0; k < 12; ++k)
               this.statValues[k] += skillBonus[k];
         }
      if (hasSetBonus)
      {
         short[] bonus = GameMenuScreen.setBonusStats;
         for (int k = 0; k < 12; ++k)
            this.statValues[k] += bonus[k];
      }
      // stats 3 and 5 are the maximum health and mana. Mode 0 fills current health and mana (stats
      // 2 and 4) up to them; other modes leave the current values to clampStats.
      stats[3] = this.statValues[1];
      stats[5] = this.statValues[3];
      if (mode == 0)
      {
         stats[2] = stats[3];
         stats[4] = stats[5];
      }
      stats[6] = this.statValues[4];
      stats[7] = this.statValues[5];
      // Indices 9 and 10 of statValues raise attack and defence by a percentage. For example, 100
      // attack with 20 gives 120.
      stats[6] += stats[6] * this.statValues[9] / 100;
      stats[7] += stats[7] * this.statValues[10] / 100;
      // Crit rate that attackTargets rolls against.
      stats[8] = this.statValues[6];
      // Extra movement step from gear, skills and the set bonus over the base kept in stats[1];
      // setState averages the two.
      stats[21] = (short)(this.statValues[7] - stats[1]);
      stats[32] = this.statValues[8];
      // With Game.config[31] at 5 or less, maximum health and mana are forced to 999, and takeHit
      // uses the same test to leave at least 1 health.
      if (Game.config[31] <= 5)
      {
         stats[3] = 999;
         stats[5] = 999;
         if (mode == 0)
         {
            stats[2] = stats[3];
            stats[4] = stats[5];
         }
      }
      clampStats();
   }

   /**
    * Picks the display frame from state attributes[3]. State 100, which updateChase runs in, shows
    * frame 1 and state 33 shows frame 32; every other state reads stateFrameTable.
    */
   public final void refreshAnimation()
   {
      if (attributes[3] == 100)
      {
         super.setFrame((short)1);
         return;
      }
      if (attributes[3] == 33)
      {
         super.setFrame((short)32);
         return;
      }
      super.setFrame(stateFrameTable[attributes[3]][0]);
   }

   /**
    * Hero logic for one update; every path returns false. In town it only walks and tracks chests.
    * In battle it runs mana regeneration, skill cooldowns, auto potions, input and combo timing,
    * then the state machine, and finally picks up a touching drop.
    */
   public final boolean updateState()
   {
      if (this.inTown)
      {
         // Town walking uses a fixed step of 4.
         stats[1] = 4;
         // Sequence progress advances before readKeys, so a key pressed in this update can
         // complete its row and be read at once.
         if (InputManager.hasInput())
            updateKeyHold();
         readKeys();
         // Scans chest slots in order and acts on the first untaken chest within 64 units; the
         // loop breaks there, so later chests are not considered in this update.
         if (this.hasChests)
         {
            this.selectedChest = -1;
            for (int i = 0; (this.chestSlots != null) && (i < this.chestSlots.length); ++i)
            {
               if (this.chestSlots[i] == -1)
               {
                  // Reached when the last slot is taken: a marker that is shown or at a chest
                  // starts sliding out.
                  if ((i == this.chestSlots.length - 1) && (this.markerPhase != 0) && (this.markerPhase != 3) && (this.markerPhase != 1))
                  {
                     this.markerStep = 0;
                     this.markerTarget = 18;
                     this.markerPhase = 3;
                  }
               }
               else
               {
                  int dx = Game.actors[this.chestSlots[i]].attributes[8] - Game.players[0].attributes[8];
                  int dy = Game.actors[this.chestSlots[i]].attributes[9] - Game.players[0].attributes[9];
                  int distance;
                  // Within 9 units the hero is at the chest, so the marker goes to phase 4 and the
                  // chest becomes selectable.
                  if ((distance = MathUtil.sqrt(dx * dx + dy * dy)) <= 9)
                  {
                     this.markerPhase = 4;
                     this.markedChest = i;
                     this.selectedChest = i;
                     break;
                  }
                  // Within 64 units the distance sets the flash rate. A newly approached chest
                  // restarts the slide-in, stepping away from a chest returns phase 4 to flashing,
                  // and a hidden marker starts sliding in.
                  if (distance <= 64)
                  {
                     this.markerRange = distance;
                     if (this.markedChest != i)
                     {
                        this.markedChest = i;
                        this.markerStep = 0;
                        this.markerTarget = 18;
                        this.markerPhase = 1;
                        break;
                     }
                     if (this.markerPhase == 4)
                     {
                        this.markerPhase = 2;
                        break;
                     }
                     if (this.markerPhase == 0)
                        this.markerPhase = 1;
                     break;
                  }
                  // No chest in range and this is the last slot: a shown marker slides out.
                  if ((i == this.chestSlots.length - 1) && (this.markerPhase != 0) && (this.markerPhase != 3) && (this.markerPhase != 1))
                  {
                     this.markerStep = 0;
                     this.markerTarget = 18;
                     this.markerPhase = 3;
                  }
               }
            }
         }
         // Town inputs 1 and 2 walk along directions 2 and 3, while 3 and 4 walk along directions
         // 0 and 1 and also turn the sprite. With no input the update returns without moving.
         switch (this.input)
         {
         case 0:
            return false;
         case 1:
            attributes[7] = townWalkActions[0];
            savedDirection = 2;
            break;
         case 2:
            attributes[7] = townWalkActions[1];
            savedDirection = 3;
            break;
         case 3:
            attributes[7] = townWalkActions[2];
            savedDirection = 0;
            animDirection = stateToDirection(savedDirection);
            applyDirection();
            break;
         case 4:
            attributes[7] = townWalkActions[2];
            savedDirection = 1;
            animDirection = stateToDirection(savedDirection);
            applyDirection();
            break;
         case 18:
            // Opens the selected chest. Its contents come from the chest actor's stats 14 to 19,
            // where -1 in stats 16 or 18 means that item kind is absent, and the menu scene then
            // shows them.
            if ((this.hasChests) && (this.selectedChest != -1))
            {
               DefaultState npc = (DefaultState)Game.actors[this.chestSlots[this.selectedChest]];
               GameMenuScreen.treasureId = npc.stats[14];
               GameMenuScreen.coins = npc.stats[15];
               if (npc.stats[16] != -1)
               {
                  GameMenuScreen.bagItem = Equipment.create((short)1, npc.stats[16]);
                  GameMenuScreen.bagCount = npc.stats[17];
               }
               if (npc.stats[18] != -1)
               {
                  GameMenuScreen.equipItem = Equipment.create((short)0, npc.stats[18]);
                  GameMenuScreen.equipCount = npc.stats[19];
               }
               GameMenuScreen.switchFrame(25);
               Game.changeScene(17);
            }
            return false;
         default:
            break;
         }
         // Turns to savedDirection before stepping.
         if (attributes[15] != savedDirection)
            restoreDirection();
         moveBy(attributes[15], stats[1], stats[1]);
         return false;
      }
      ++this.idleTicks;
      // The listed acting states restart the idle count, so mana regenerates only after a stretch
      // without acting. With ticksPerSecond at, say, 20, a hero who stops attacking gains
      // stats[18] mana 20 updates later and every 20 updates after that.
      switch (attributes[3])
      {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 18:
      case 33:
      case 34:
         this.idleTicks = 0;
         break;
      default:
         // mana regenerates once per interval while not acting
         if (this.idleTicks % Game.ticksPerSecond == 0L)
         {
            stats[4] += stats[18];
            clampStats();
            this.idleTicks = 0;
         }
         break;
      }
      // Each battle update takes one off the cooldown of every unlocked skill.
      for (int i = 0; i < this.skills.length; ++i)
         if (this.skills[i].isUnlocked())
            this.skills[i].setCooldown(this.skills[i].getCooldown() - 1);
      // Auto potions fire at half or less: with a maximum of 200 health, 100 triggers a health
      // potion. The mana check is separate, so both can fire in one update.
      if ((Game.autoPotion) && (Game.players[0].stats[2] <= Game.players[0].stats[3] / 2))
         Game.players[0].usePotion((byte)0);
      if ((Game.autoPotion) && (Game.players[0].stats[4] <= Game.players[0].stats[5] / 2))
         Game.players[0].usePotion((byte)1);
      if (InputManager.hasInput())
         updateKeyHold();
      readKeys();
      // Recomputed on each update from the new input.
      this.reversing = false;
      // Inputs 3, 5, 7, 11, 13 and 15 set animDirection to 0, and inputs 4, 6, 8, 12, 14 and 16
      // set it to 1.
      switch (this.input)
      {
      case 3:
      case 5:
      case 7:
      case 11:
      case 13:
      case 15:
         animDirection = 0;
         break;
      case 4:
      case 6:
      case 8:
      case 12:
      case 14:
      case 16:
         animDirection = 1;
         break;
      default:
         break;
      }
      // Maps inputs to eight directions: 1 to 4 and their running forms 9 to 12 give 2, 3, 0 and
      // 1, while 5 to 8 and 13 to 16 give 4 to 7. Any other input keeps the previous
      // savedDirection.
      switch (this.input)
      {
      case 1:
      case 9:
         savedDirection = 2;
         break;
      case 2:
      case 10:
         savedDirection = 3;
         break;
      case 3:
      case 11:
         savedDirection = 0;
         break;
      case 4:
      case 12:
         savedDirection = 1;
         break;
      case 5:
      case 13:
         savedDirection = 4;
         break;
      case 6:
      case 14:
         savedDirection = 5;
         break;
      case 7:
      case 15:
         savedDirection = 6;
         break;
      case 8:
      case 16:
         savedDirection = 7;
         break;
      default:
         break;
      }
      // pressing the opposite direction turns the player around
      if ((savedDirection == 2) && (attributes[15] == 3))
         this.reversing = true;
      else if ((savedDirection == 3) && (attributes[15] == 2))
         this.reversing = true;
      else if ((savedDirection == 0) && (attributes[15] == 1))
         this.reversing = true;
      else if ((savedDirection == 1) && (attributes[15] == 0))
         this.reversing = true;
      else if ((savedDirection == 4) && (attributes[15] == 7))
         this.reversing = true;
      else if ((savedDirection == 7) && (attributes[15] == 4))
         this.reversing = true;
      else if ((savedDirection == 5) && (attributes[15] == 6))
         this.reversing = true;
      else if ((savedDirection == 6) && (attributes[15] == 5))
         this.reversing = true;
      // comboTicks drives the combo display. It advances by comboRate or by 1, but not in state 20
      // and not while frozen or stunned.
      if ((attributes[3] != 20) && (!frozen) && (!stunned))
      {
         if (this.comboRate > 0)
            this.comboTicks += this.comboRate;
         else
            this.comboTicks++;
      }
      // Reset before the modulo below, so the turn length is 50 on every battle update.
      this.ticksPerCombo = 50;
      // When a turn passes with no hit, the combo is cleared, after the best count is stored in
      // maxCombo.
      if (this.comboTicks % this.ticksPerCombo == this.ticksPerCombo - 1)
      {
         // For example, a hit leaves comboTicks at 100. With comboRate 1 it reaches 149 after 49
         // updates without a hit, and 149 % 50 is 49, so maxCombo becomes at least 2 and the combo
         // clears.
         if (this.comboTicks / this.ticksPerCombo > this.maxCombo)
            this.maxCombo = this.comboTicks / this.ticksPerCombo;
         this.comboTicks = 0;
         this.lastScore = 0;
      }
      if (isFrameEnd())
         applyFrameMove();
      // The shared cooldown counts down and stops at -1.
      if (cooldown >= 0)
         cooldown--;
      // State machine on attributes[3]. Each transition goes through setState, which can turn a
      // requested skill or attack state back into 0.
      switch (attributes[3])
      {
      case 0:
         // Holding key 260 or 1032, the keys behind inputs 3 and 4, switches idle to state 9
         // before any input is handled.
         if (!InputManager.isHeld(260) && !InputManager.isHeld(1032))
         {
            switch (this.input)
            {
            case 0:
               moveBy(-1, 0, 0);
               break;
            case 1:
            case 2:
            case 3:
            case 4:
               // Walking starts after turning toward savedDirection when it differs from the
               // facing.
               if (attributes[15] != savedDirection)
               {
                  applyDirection();
                  restoreDirection();
                  setState((short)1);
                  break;
               }
               setState((short)1);
               break;
            case 9:
            case 10:
            case 11:
            case 12:
               setState((short)2);
               break;
            case 17:
               setState((short)3);
               break;
            case 18:
               setState((short)5);
               break;
            case 19:
               setState((short)11);
               break;
            case 20:
               setState((short)12);
               break;
            case 21:
               setState((short)13);
               break;
            case 22:
               setState((short)14);
               break;
            case 29:
               setState((short)18);
               break;
            default:
               break;
            }
            break;
         }
         setState((short)9);
         break;
      case 1:
         // Walking is handled in updateTarget, which can also grab an enemy.
         updateTarget();
         break;
      case 2:
         // Pressing the opposite way stops a run at once.
         if (this.reversing)
         {
            setState((short)0);
            break;
         }
         switch (this.input)
         {
         case 0:
            // Counts updates without input as a negative stateTimer. setState starts it at 0, so
            // the sixth such update (stateTimer -6) returns to idle, and the hero keeps moving
            // meanwhile.
            if (stateTimer > 0)
               stateTimer = -1;
            else
               stateTimer--;
            if (stateTimer < -5)
               setState((short)0);
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 9:
         case 10:
         case 11:
         case 12:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 17:
            setState((short)4);
            break;
         case 18:
            // An attack while running turns the hero using attributes[16] and switches to state 9.
            savedDirection = isOne(attributes[16]);
            restoreDirection();
            setState((short)9);
            break;
         case 19:
            setState((short)11);
            break;
         case 20:
            setState((short)12);
            break;
         case 21:
            setState((short)13);
            break;
         case 22:
            setState((short)14);
            break;
         default:
            break;
         }
         break;
      case 5:
      case 6:
      case 7:
         if (isFrameEnd())
         {
            clampStats();
            attackTargets();
            savedDirection = isOne(attributes[16]);
            restoreDirection();
         }
         moveBy(-1, 0, 0);
         switch (this.input)
         {
         case 0:
            if (isAnimationDone())
            {
               // queuedAttacks counts extra attack presses in state 18. Each one moves the combo on
               // to the next hit, and after the third hit it returns to idle.
               if (this.queuedAttacks > 0)
               {
                  this.queuedAttacks--;
                  this.comboIndex++;
                  if (this.comboIndex > 2)
                  {
                     this.comboIndex = 0;
                     setState((short)0);
                  }
                  else
                  {
                     setState((short)(5 + this.comboIndex));
                  }
               }
               else
               {
                  setState((short)0);
               }
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            // Direction input walks on once the animation ends, and the facing can change in the
            // middle of the attack.
            if (isAnimationDone())
               setState((short)1);
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         case 9:
         case 10:
         case 11:
         case 12:
            if (isAnimationDone())
               setState((short)2);
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         case 17:
            setState((short)3);
            break;
         case 18:
            // Each press queues one attack, so at the animation's end the queue is never empty
            // here and the combo always advances: state 6 goes to 7, and state 7 wraps to 5.
            // setState then clears the queue.
            this.queuedAttacks++;
            if (isAnimationDone())
            {
               if (this.queuedAttacks > 0)
               {
                  this.queuedAttacks--;
                  this.comboIndex++;
               }
               else
               {
                  this.comboIndex = 0;
               }
               if (this.comboIndex > 2)
               {
                  this.comboIndex = 0;
                  setState((short)(5 + this.comboIndex));
               }
               else
               {
                  setState((short)(5 + this.comboIndex));
               }
            }
            break;
         case 19:
            setState((short)11);
            break;
         case 20:
            setState((short)12);
            break;
         case 21:
            setState((short)13);
            break;
         case 22:
            setState((short)14);
            break;
         default:
            break;
         }
         break;
      case 8:
         // attackTargets enters this state when a basic attack finds too little mana; it still
         // plays its frame events and strikes, then idles.
         processFrameEvent();
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 9:
         // Strikes on hit frames while moving. Direction inputs switch to running when the
         // animation ends, inputs 17 to 21 return to idle then, and only the direction and
         // no-input cases move.
         attackTargets();
         switch (this.input)
         {
         case 0:
            if (isAnimationDone())
               setState((short)0);
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            if (isAnimationDone())
               setState((short)2);
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            if (isAnimationDone())
               setState((short)2);
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            moveBy(attributes[15], stats[1], stats[1]);
            break;
         case 17:
            if (isAnimationDone())
               setState((short)0);
            break;
         case 18:
            if (isAnimationDone())
               setState((short)0);
            break;
         case 19:
            if (isAnimationDone())
               setState((short)0);
            break;
         case 20:
            if (isAnimationDone())
               setState((short)0);
            break;
         case 21:
            if (isAnimationDone())
               setState((short)0);
            break;
         default:
            break;
         }
         break;
      case 11:
         // Skill states count their updates in stateTimer, allow turning and strike on their hit
         // frames until the animation ends.
         stateTimer++;
         moveBy(-1, 0, 0);
         switch (this.input)
         {
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         default:
            break;
         }
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 12:
         stateTimer++;
         moveBy(-1, 0, 0);
         switch (this.input)
         {
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         default:
            break;
         }
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 13:
         stateTimer++;
         moveBy(-1, 0, 0);
         switch (this.input)
         {
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         default:
            break;
         }
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 14:
         stateTimer++;
         moveBy(-1, 0, 0);
         switch (this.input)
         {
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            break;
         default:
            break;
         }
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 18:
         // Plays its own frame events, then passes to state 12 through setState, which runs skill
         // 1's checks for that entry too.
         processFrameEvent();
         if (isAnimationDone())
            setState((short)12);
         break;
      case 19:
         if (isAnimationDone())
            setState((short)0);
         break;
      case 20:
         // comboTicks does not advance in this state.
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 21:
         // Waits for any input, then idles.
         if (this.input > 0)
            setState((short)0);
         break;
      case 22:
         if (isAnimationDone())
            setState((short)0);
         moveBy(attributes[15], stats[1], stats[1]);
         break;
      case 23:
      case 24:
      case 25:
         if (isAnimationDone())
            setState((short)0);
         moveBy(attributes[15], stats[1], stats[1]);
         break;
      case 26:
      // These states continue into state 22 instead of idling.
      case 27:
         if (isAnimationDone())
            setState((short)22);
         moveBy(attributes[15], stats[1], stats[1]);
         break;
      case 31:
         if (isAnimationDone())
            setState((short)22);
         moveBy(attributes[15], stats[1], stats[1]);
         break;
      case 33:
      // Waits for the animation, then opens menu frame 20; takeHit enters state 33 when health
      // runs out.
      case 34:
         castSkill();
         break;
      case 36:
         // Attack is overwritten with 5000 for these strikes and stays at that value until
         // recomputeStats runs again.
         stats[6] = 5000;
         attackTargets();
         if (isAnimationDone())
            setState((short)0);
         break;
      case 37:
         // A charge at step 12 that strikes on each update. Input steers it toward direction 5, 7
         // or 1, and no input keeps direction 1.
         switch (this.input)
         {
         case 0:
            stats[1] = 12;
            savedDirection = 1;
            restoreDirection();
            break;
         case 1:
         case 6:
         case 9:
         case 14:
            stats[1] = 12;
            savedDirection = 5;
            restoreDirection();
            break;
         case 2:
         case 8:
         case 10:
         case 16:
            stats[1] = 12;
            savedDirection = 7;
            restoreDirection();
            break;
         case 3:
         case 11:
            stats[1] = 12;
            savedDirection = 1;
            restoreDirection();
            break;
         case 4:
         case 12:
            stats[1] = 12;
            savedDirection = 1;
            restoreDirection();
            break;
         case 5:
         case 13:
            stats[1] = 12;
            savedDirection = 5;
            restoreDirection();
            break;
         case 7:
         case 15:
            stats[1] = 12;
            savedDirection = 7;
            restoreDirection();
            break;
         default:
            break;
         }
         attackTargets();
         moveBy(attributes[15], stats[1], stats[1]);
         break;
      case 38:
         // A screen-wide strike. Mana is kept full, and x is pinned 120 right of the camera unless
         // that map cell in layer 2 is 1. At a hit frame every engaged, active enemy is hit, with
         // no range or evade test.
         stats[4] = stats[5];
         if (Game.map.getCell((byte)2, Game.cameraX + 120, attributes[9]) != 1)
            attributes[8] = (short)(Game.cameraX + 120);
         if (isAnimationDone())
            setState((short)0);
         if (isFrameEnd() && processFrameEvent())
         {
            Game.shakeScreen(1, 400);
            this.hitLanded = false;
            for (int i = 0; i < Game.enemyCount; i++)
            {
               Entity enemy;
               if ((enemy = Game.actors[Game.enemyIds[i]]) != null && enemy.isEngaged() && enemy.isActive())
               {
                  enemy.savedDirection = greaterAsShort(enemy.attributes[8], attributes[8]);
                  enemy.setState((short)(13 + getFrameDamage()));
                  // A frame with power 3 passes a bonus of (3 - 1) * 20 = 40 to the enemy's
                  // takeHit.
                  enemy.takeHit(this, (Game.spriteFrames[attributes[6]].getPower(attributes[7], animFrame[0]) - 1) * 20);
               }
            }
         }
         break;
      case 39:
         if (isAnimationDone())
            setState((short)0);
         break;
      case 40:
         if (isAnimationDone())
            setState((short)0);
         break;
      case 41:
         if (isAnimationDone())
            setState((short)0);
         break;
      case 100:
         // Walks toward targetX/targetY through updateChase.
         updateChase();
         break;
      default:
         break;
      }
      // Picks up at most one touching drop per update, stopping right after the removal so the
      // shifted list is not read further.
      for (int i = 0; i < General.drops.size(); ++i)
      {
         EnemyBullet drop;
         if ((drop = (EnemyBullet)General.drops.elementAt(i)) != null && drop.touches(this))
         {
            drop.pickUp(Game.players[0]);
            General.drops.removeElementAt(i);
            break;
         }
      }
      // Frame timing is not advanced while hitLanded is still set from the last strike.
      if (isFrameEnd() && !this.hitLanded)
         animFrame[1] += getFrameDelay();
      return false;
   }

   /**
    * Logic for the walking state. At a frame end with no enemy held, it grabs the first engaged,
    * active enemy near in y whose body box meets the attack box: the enemy goes to state 10, faces
    * the hero and is placed 1 unit ahead and 1 unit above. Without a grab, it handles input much
    * like idle, except that an attack first tries to pick up a drop.
    */
   public final void updateTarget()
   {
      if (isFrameEnd() && this.grabbedSlot == -1)
      {
         this.grabbedSlot = -1;
         boolean found = false;
         for (int i = 0; i < Game.enemyCount; ++i)
         {
            if (Game.actors[Game.enemyIds[i]] == null || !isNearY(Game.actors[Game.enemyIds[i]]) || !Game.actors[Game.enemyIds[i]].isEngaged() || !Game.actors[Game.enemyIds[i]].isActive()
                  || !MathUtil.intersects(getAttackBox(), Game.actors[Game.enemyIds[i]].getBodyBox()))
               continue;
            this.grabbedSlot = Game.enemyIds[i];
            found = true;
            break;
         }
         if (found)
         {
            Game.actors[this.grabbedSlot].animDirection = isZero(attributes[16]);
            Game.actors[this.grabbedSlot].setState((short)10);
            // Facing 0 places the enemy at lower x, any other facing at higher x.
            if (attributes[16] == 0)
               Game.actors[this.grabbedSlot].attributes[8] = (short)(attributes[8] - 1);
            else
               Game.actors[this.grabbedSlot].attributes[8] = (short)(attributes[8] + 1);
            Game.actors[this.grabbedSlot].attributes[9] = (short)(attributes[9] - 1);
            return;
         }
      }
      if (this.reversing)
      {
         setState((short)0);
         return;
      }
      // Holding key 260 or 1032 switches to state 9.
      if (!InputManager.isHeld(260) && !InputManager.isHeld(1032))
      {
         switch (this.input)
         {
         case 0:
            setState((short)0);
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            if (attributes[15] != savedDirection)
            {
               applyDirection();
               restoreDirection();
            }
            moveBy(attributes[15], stats[1], stats[1]);
            return;
         // Running inputs do nothing while walking.
         case 9:
         case 10:
         case 11:
         case 12:
            return;
         case 17:
            setState((short)3);
            return;
         case 18:
         {
            // An attack first tries to pick up a touching drop. With no pickup it attacks (state
            // 5); after a pickup it goes to state 19 when no pet is active and attacks otherwise.
            boolean pickedUp = false;
            for (int i = 0; i < General.drops.size(); ++i)
            {
               EnemyBullet drop;
               if ((drop = (EnemyBullet)General.drops.elementAt(i)) != null && drop.touches(this))
               {
                  drop.pickUp(Game.players[0]);
                  General.drops.removeElementAt(i);
                  pickedUp = true;
                  break;
               }
            }
            if (!pickedUp)
            {
               setState((short)5);
               return;
            }
            if (this.activePet == null)
            {
               setState((short)19);
               return;
            }
            setState((short)5);
            return;
         }
         case 19:
            setState((short)11);
            return;
         case 20:
            setState((short)12);
            return;
         case 21:
            setState((short)13);
            return;
         case 22:
            setState((short)14);
            break;
         default:
            break;
         }
         return;
      }
      setState((short)9);
   }

   /**
    * Used by states 33 and 34. It keeps moving along the facing and, once the animation ends, sets
    * Game's sub state 2 and opens menu frame 20 in scene 17.
    */
   public final void castSkill()
   {
      if (isAnimationDone())
      {
         Game.setSubState(2);
         GameMenuScreen.switchFrame(20);
         Game.changeScene(17);
      }
      moveBy(attributes[15], stats[1], stats[1]);
   }

   /**
    * Walks one axis at a time toward targetX/targetY. It stops after arriving or after being blocked 4
    * times, then takes up afterState.
    */
   public final void updateChase()
   {
      // Prefers the x axis and chases y only once x matches. Direction 0 is lower x, 1 higher x, 2
      // lower y and 3 higher y, as the snapping below shows; a hero already at the target keeps
      // the default 1.
      int direction = 1;
      if (attributes[8] < targetX)
         direction = 1;
      else if (attributes[8] > targetX)
         direction = 0;
      else if (attributes[9] < targetY)
         direction = 3;
      else if (attributes[9] > targetY)
         direction = 2;
      if (direction != attributes[15])
         setDirection((short)direction);
      animDirection = stateToDirection((short)direction);
      applyDirection();
      // stepCount counts the moves for which moveBy returns false.
      if (!moveBy(attributes[15], 0, 0))
         stepCount++;
      // snap to the destination when the step overshot it
      switch (attributes[15])
      {
      case 0:
         if (nextX < targetX)
            attributes[8] = targetX;
         break;
      case 1:
         if (nextX > targetX)
            attributes[8] = targetX;
         break;
      case 2:
         if (nextY < targetY)
            attributes[9] = targetY;
         break;
      case 3:
         if (nextY > targetY)
            attributes[9] = targetY;
         break;
      default:
         break;
      }
      // Ends after 4 such moves or on arrival. The hero returns to idle and turns to the direction
      // stored in afterState, and a pending move flagged 2048 is counted off pendingMoves.
      if ((stepCount >= 4) || (attributes[8] == targetX) && (attributes[9] == targetY))
      {
         setState((short)0);
         setDirection(afterState);
         animDirection = stateToDirection(afterState);
         applyDirection();
         if (hasFlag(2048))
         {
            clearFlag(2048);
            pendingMoves--;
         }
      }
   }

   /**
    * Draws the hero, and also drives level-ups, the combo and score digits and the hit effects, so
    * some game state changes happen here rather than in updateState. In town it draws the compass
    * marker instead and returns early.
    */
   public final void paint(Graphics graphics, int x, int y)
   {
      // On every paint, player 0's attributes[4] is set to 100 in demo mode and to 0 otherwise.
      if (Game.demoMode)
         Game.players[0].attributes[4] = 100;
      else
         Game.players[0].attributes[4] = 0;
      this.totalMoves += Game.elapsed;
      // Timer group 0 advances by the elapsed time once per paint.
      TimerSet.advance((byte)0, Game.elapsed);
      if (this.inTown)
      {
         super.paint(graphics, x, y);
         if (this.hasChests)
         {
            switch (this.markerPhase)
            {
            case 0:
               return;
            // Slides in from x 258 to 240. markerStep grows by a third of the remaining gap and
            // snaps to the target when that third rounds to 0, so from 0 toward 18 it runs 6, 10,
            // 12, 14, 15 and then 18. On arrival, phase 2 begins with markerStep back at 0.
            case 1:
               graphics.drawImage(compassImage, 240 + this.markerTarget - this.markerStep, 0, 24);
               if (this.markerStep != this.markerTarget)
               {
                  this.markerStep += (this.markerTarget - this.markerStep) / 3;
                  if ((this.markerTarget - this.markerStep) / 3 == 0)
                     this.markerStep = this.markerTarget;
               }
               if (this.markerStep == this.markerTarget)
               {
                  this.markerPhase = 2;
                  this.markerStep = 0;
                  return;
               }
               break;
            case 2:
               // The compass rests at x 240 and shine1 shows once every markerRange / 2 paints: a
               // chest 40 units away flashes every 20 paints, and a nearer one flashes faster.
               ++this.markerTicks;
               graphics.drawImage(compassImage, 240, 0, 24);
               // When markerRange is under 2, markerRange/2 is 0 and the modulo would throw.
               if ((this.markerRange != 0) && (this.markerTicks % (this.markerRange / 2) != 0))
                  break;
               graphics.drawImage(shineImage1, 222, 12, 24);
               this.markerTicks = 0;
               return;
            case 3:
               // Slides out from x 240 to 258 with the same easing, then hides; updateState sets
               // markerStep to 0 when it starts this phase.
               graphics.drawImage(compassImage, 240 + this.markerStep, 0, 24);
               if (this.markerStep != this.markerTarget)
               {
                  this.markerStep += (this.markerTarget - this.markerStep) / 3;
                  if ((this.markerTarget - this.markerStep) / 3 == 0)
                     this.markerStep = this.markerTarget;
               }
               if (this.markerStep == this.markerTarget)
               {
                  this.markerPhase = 0;
                  return;
               }
               break;
            case 4:
               // At a chest the compass shows shine2 on every paint.
               graphics.drawImage(compassImage, 240, 0, 24);
               graphics.drawImage(shineImage2, 222, 15, 24);
               break;
            default:
               break;
            }
         }
         return;
      }
      SpriteFrame sprite;
      if ((sprite = getAnimation()) == null)
         return;
      if (!Game.demoMode)
      {
         sprite.draw(graphics, attributes[7], animFrame[0], x, y, attributes[16] == 0);
      }
      else
      {
         sprite.drawScaled(graphics, attributes[7], animFrame[0], x, y, attributes[16] == 0);
         SpriteFrame shadow = Game.spriteFrames[39];
         int shadowFrame;
         // Demo mode adds a scaled shadow from sprite set 39. Action ids 5 to 7 and 11 to 14 use
         // shadow frame 1, and all others use frame 0.
         if ((attributes[7] != 5) && (attributes[7] != 6) && (attributes[7] != 7) && (attributes[7] != 11) && (attributes[7] != 12) && (attributes[7] != 13) && (attributes[7] != 14))
         {
            this.shadowAnim = new short[2];
            shadowFrame = 0;
         }
         else
         {
            this.shadowAnim = new short[2];
            shadowFrame = 1;
         }
         // The shadow's y is 209 for y up to 80, otherwise 180 + y / 3, so y 120 places it at 220.
         if (y <= 80)
            shadow.drawScaled(graphics, shadowFrame, this.shadowAnim[0], x + 60, 209, false);
         else
            shadow.drawScaled(graphics, shadowFrame, this.shadowAnim[0], x + 60, 180 + y / 3, false);
      }
      // Flag 8192 hides the health bar.
      if (!hasFlag(8192))
         paintHealthBar(graphics, stats[2], stats[3]);
      // level up
      if (this.exp >= this.expToLevel)
      {
         // exp restarts from 0 rather than keeping the surplus. Each level also adds 2 to
         // stats[11] and refills health and mana through recomputeStats mode 0, and at most one
         // level is gained per paint.
         this.exp = 0;
         stats[11] += 2;
         stats[0]++;
         recomputeStats((byte)0);
         this.levelingUp = true;
         Effect.setFixedEffect((byte)0, Game.effectSpriteId, (short)62, 0, 0, this, (byte)1);
         animTimer = 0;
      }
      // The level-up ends once fixed slot 0 finishes, but never in the paint that started it,
      // since animTimer is still 0 there.
      this.levelUpEffectOn = (Effect.fixedEffects[0] != null) && (!Effect.fixedEffects[0].isDone());
      if (this.levelingUp && !this.levelUpEffectOn && animTimer != 0)
      {
         Entity.showingLevelUp = false;
         this.levelingUp = false;
      }
      animTimer++;
      if (scoreChanged)
      {
         scoreChanged = false;
         int score;
         // The score is the combo count divided by 10: comboTicks 1250 with ticksPerCombo 50 gives
         // combo 25 and score 2.
         String scoreText = String.valueOf(score = Game.players[0].comboTicks / Game.players[0].ticksPerCombo / 10);
         if (score != this.lastScore)
         {
            this.lastScore = score;
            // Old score effects (frames 20 to 31) are ended first. Digit d uses frame 20 + d, with
            // digits laid out 7 apart and the last at x 193, frame 30 before them and frame 31
            // after.
            for (int i = Effect.effects.length - 1; i >= 0; --i)
               if ((Effect.effects[i] != null) && (Effect.effects[i].frame >= 20) && (Effect.effects[i].frame <= 31))
                  Effect.effects[i].duration = 0;
            for (int i = 0; i < scoreText.length(); ++i)
            {
               Effect.addLoopEffect(Game.effectSpriteId, (short)(20 + scoreText.charAt(i) - 48), 200 - (scoreText.length() - i) * 7, 100, 0, 0, 0, 0, 0, 0, null, (byte)-1);
               if (i == scoreText.length() - 1)
                  Effect.addLoopEffect(Game.effectSpriteId, (short)31, 214, 100, 0, 0, 0, 0, 0, 0, null, (byte)-1);
               if (i == 0)
                  Effect.addLoopEffect(Game.effectSpriteId, (short)30, 190 - scoreText.length() * 7, 100, 0, 0, 0, 0, 0, 0, null, (byte)-1);
            }
         }
         // Combo digits are redrawn whenever the combo is non-zero, after ending frames 10 to 19
         // and 32. They use frames 10 + digit spaced 20 apart, so combo 12 puts 1 at x 160 and 2
         // at x 180, with frame 32 at 210.
         String comboText = String.valueOf(this.comboTicks / this.ticksPerCombo);
         if (this.comboTicks / this.ticksPerCombo != 0)
         {
            for (int i = Effect.effects.length - 1; i >= 0; --i)
               if ((Effect.effects[i] != null) && ((Effect.effects[i].frame >= 10) && (Effect.effects[i].frame <= 19) || (Effect.effects[i].frame == 32)))
                  Effect.effects[i].duration = 0;
            for (int i = 0; i < comboText.length(); ++i)
            {
               Effect.addLoopEffect(Game.effectSpriteId, (short)(10 + comboText.charAt(i) - 48), 200 - (comboText.length() - i) * 20, 70, 0, 0, 0, 0, 0, 0, null, (byte)-1);
               if (i == comboText.length() - 1)
                  Effect.addLoopEffect(Game.effectSpriteId, (short)32, 210, 70, 0, 0, 0, 0, 0, 0, null, (byte)-1);
            }
         }
      }
      // Each hit effect has its own fixed slot and restarts only once that slot's effect is done,
      // so a pending flag waits until then. A crit also plays effect 61 at (120, 160) and shakes
      // the screen.
      this.critEffectOn = (Effect.fixedEffects[5] != null) && (!Effect.fixedEffects[5].isDone());
      if ((critHit) && (!this.critEffectOn))
      {
         int effectId = MathUtil.random(2) + 39;
         Effect.setFixedEffect((byte)5, Game.effectSpriteId, (short)effectId, effectX - Game.cameraX, effectY - Game.cameraY, null, (byte)1);
         Effect.setFixedEffect((byte)6, Game.effectSpriteId, (short)61, 120, 160, null, (byte)1);
         Game.shakeScreen(4, 400);
         critHit = false;
      }
      this.hitEffectOn = (Effect.fixedEffects[7] != null) && (!Effect.fixedEffects[7].isDone());
      if ((plainHit) && (!this.hitEffectOn))
      {
         int effectId = MathUtil.random(6) + 33;
         Effect.setFixedEffect((byte)7, Game.effectSpriteId, (short)effectId, effectX - Game.cameraX, effectY - Game.cameraY, null, (byte)1);
         plainHit = false;
      }
      // The cast effect is attached to the hero through slot 2.
      this.castEffectOn = (Effect.fixedEffects[2] != null) && (!Effect.fixedEffects[2].isDone());
      if ((isCasting) && (!this.castEffectOn))
      {
         Effect.setFixedEffect((byte)2, Game.effectSpriteId, (short)67, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, this, (byte)1);
         isCasting = false;
      }
   }

   public final byte[][] getFrameData()
   {
      // The hero has no frame data table of its own here.
      return null;
   }

   /**
    * Reports the hero as active only while health is not exactly -1, flags 16 and 8 are both set,
    * flag 8192 is clear, the state is not one of those listed and the shared cooldown is 0 or
    * below.
    */
   public final boolean isActive()
   {
      if ((stats != null) && (stats[2] == -1))
         return false;
      if ((hasFlag(16)) && (hasFlag(8)) && (!hasFlag(8192)) && (attributes[3] != 33) && (attributes[3] != 20) && (attributes[3] != 34) && (attributes[3] != 23) && (attributes[3] != 27)
            && (attributes[3] != 25) && (attributes[3] != 11) && (attributes[3] != 22) && (attributes[3] != 37) && (attributes[3] != 39) && (attributes[3] != 40) && (attributes[3] != 41)
            && (attributes[3] != 38) && (cooldown <= 0))
         return true;
      return false;
   }

   /**
    * Turns this tick's input into the input state. A completed key sequence in keySequences
    * overrides a plain direction. When several sequences are complete, the one with the higher
    * priority column wins. Outside game state 4 the input is always 0.
    */
   private void readKeys()
   {
      if (Game.gameState != 4)
      {
         this.input = 0;
         return;
      }
      // During skill states 11 to 14 the input keeps its last value, so the direction chosen
      // before the skill stays in effect.
      if ((attributes[3] >= 11) && (attributes[3] <= 14))
         return;
      // best is the row whose input was taken. Row 0 is disabled with priority -1, so any
      // completed row with priority 0 or more beats a plain direction key.
      int best = 0;
      this.input = 0;
      // Plain keys map to inputs 1 to 4, with earlier tests taking precedence.
      if (InputManager.isPressed(65))
         this.input = 1;
      else if (InputManager.isPressed(4098))
         this.input = 2;
      else if (InputManager.isPressed(260))
         this.input = 3;
      else if (InputManager.isPressed(1032))
         this.input = 4;
      for (int j = 0; j < this.keySequences.length; ++j)
      {
         if (this.keySequences[j][0] == -1)
         {
            if (this.input == 0)
            {
               this.input = this.keySequences[j][seqInput];
               best = j;
               // A hold row whose last key is still pressed stays complete and gives its input
               // again on the next update; any other taken row goes back to step 0.
               if ((this.keySequences[j][seqHold] != 1) || (!InputManager.isPressed(this.sequenceKeys[j][this.sequenceKeys[j].length - 1])))
                  resetSlot(j);
            }
            else if (this.keySequences[j][seqPriority] > this.keySequences[best][seqPriority])
            {
               resetSlot(best);
               this.input = this.keySequences[j][seqInput];
               best = j;
               if ((this.keySequences[j][seqHold] != 1) || (!InputManager.isPressed(this.sequenceKeys[j][this.sequenceKeys[j].length - 1])))
                  resetSlot(j);
            }
         }
         else if (this.keySequences[j][0] >= 0)
         {
            // Rows in progress time out: the row and its timer reset whenever the timer reaches a
            // multiple of seqTimeout, which for timeout 1 is every update.
            this.keySequences[j][seqTimer]++;
            if (this.keySequences[j][seqTimer] % this.keySequences[j][seqTimeout] == 0)
               resetSlot(j);
         }
      }
   }

   /**
    * Puts one row, or every row when index is -1, back to step 0 with timer 0; disabled rows (-2)
    * are left alone.
    */
   private void resetSlot(int index)
   {
      if (index == -1)
      {
         for (int i = 0; i < this.keySequences.length; ++i)
            if (this.keySequences[i][0] != -2)
            {
               this.keySequences[i][0] = 0;
               this.keySequences[i][seqTimer] = 0;
            }
         return;
      }
      if (this.keySequences[index][0] != -2)
      {
         this.keySequences[index][0] = 0;
         this.keySequences[index][seqTimer] = 0;
      }
   }

   /**
    * Moves each sequence one step forward if its next key from sequenceKeys is pressed, and resets
    * it on any other input. Once it has passed the last key, it is marked complete with -1.
    */
   private void updateKeyHold()
   {
      for (int i = 0; i < this.keySequences.length; ++i)
      {
         int step;
         // Rows at -2 (disabled) and -1 (complete and waiting for readKeys) are skipped.
         if ((step = this.keySequences[i][0]) >= 0)
         {
            if (InputManager.isPressed(this.sequenceKeys[i][step]))
            {
               this.keySequences[i][0]++;
               this.keySequences[i][seqTimer] = 0;
               // With the current sequenceKeys every active row has one key, so a single press
               // completes it: step 0 becomes 1, which reaches the length of 1 and turns into -1.
               if (this.keySequences[i][0] >= this.sequenceKeys[i].length)
                  this.keySequences[i][0] = -1;
            }
            else
            {
               resetSlot(i);
            }
         }
      }
   }

   /**
    * Enters newState: runs the exit hook, records lastState, resets stateTimer and facing, then
    * applies the state's entry rules. A skill state that is locked, cooling down or unaffordable
    * is replaced by state 0 and the entry runs again, so lastState then holds the refused state.
    * It ends by refreshing the frame and recomputing the movement step.
    */
   public final void setState(short newState)
   {
      while (true)
      {
         int skillIndex = 4;
         onStateExit();
         lastState = attributes[3];
         attributes[3] = newState;
         stateTimer = 0;
         applyDirection();
         restoreDirection();
         // Leaving idle starts the combo at the first hit.
         switch (lastState)
         {
         case 0:
            this.comboIndex = 0;
            break;
         default:
            break;
         }
         switch (attributes[3])
         {
         case 1:
            this.grabbedSlot = -1;
            break;
         case 5:
            this.queuedAttacks = 0;
            this.comboIndex = 0;
            this.grabbedSlot = -1;
            break;
         case 6:
            this.queuedAttacks = 0;
            this.comboIndex = 1;
            this.grabbedSlot = -1;
            break;
         case 7:
            this.queuedAttacks = 0;
            this.comboIndex = 2;
            this.grabbedSlot = -1;
            break;
         // skill states 11 to 14 use skills 0 to 3
         case 11:
            // The cases fall through, each taking one off skillIndex from 4: state 11 ends at 0,
            // states 12 and 18 at 1, state 13 at 2 and state 14 at 3.
            skillIndex--;
         case 12:
         case 18:
            skillIndex--;
         case 13:
            skillIndex--;
         case 14:
         {
            skillIndex--;
            savedDirection = isOne(attributes[16]);
            restoreDirection();
            int cost = this.skills[skillIndex].getManaCost();
            // The pet's stats[21] cuts the mana cost by that percentage: cost 40 with 25 gives 30.
            if (this.activePet != null)
               cost -= this.activePet.stats[21] * cost / 100;
            if (!this.skills[skillIndex].isUnlocked())
            {
               newState = 0;
               continue;
            }
            if (this.skills[skillIndex].getCooldown() != 0)
            {
               Game.floatTexts.addElement(new FloatText(13, "技能冷却中!", attributes[8], attributes[9]));
               newState = 0;
               continue;
            }
            // Demo mode with General.flags[4] set casts for free.
            if ((!Game.demoMode) || (!General.flags[4]))
            {
               if (stats[4] - cost < 0)
               {
                  Game.floatTexts.addElement(new FloatText(9, -1, attributes[8], attributes[9]));
                  newState = 0;
                  continue;
               }
               addMana(-cost);
            }
            short cooldownCut = 0;
            if (this.activePet != null)
               cooldownCut = this.activePet.stats[26];
            // The pet's stats[26] shortens the skill cooldown by that percentage: a maximum of 100
            // with 20 gives 80. The block then falls into case 34 and also sets the shared
            // cooldown to 40.
            this.skills[skillIndex].setCooldown(this.skills[skillIndex].getCooldownMax() * (100 - cooldownCut) / 100);
         }
         case 34:
            cooldown = 40;
            break;
         case 20:
            cooldown = 40;
            break;
         case 23:
         case 27:
            cooldown = 40;
            break;
         case 33:
            cooldown = 40;
            break;
         default:
            break;
         }
         switch (attributes[3])
         {
         case 5:
         case 6:
         case 7:
            isCasting = false;
            // A basic attack needs stats[17] mana; with less, a nested setState sends the hero
            // back to idle and this call returns without its own frame refresh.
            if (stats[4] < stats[17])
            {
               setState((short)0);
               Game.floatTexts.addElement(new FloatText(9, -1, attributes[8], attributes[9]));
               return;
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            // isCasting starts only on a change of state, so re-entering the same skill state does
            // not restart the cast effect.
            if (lastState != newState)
               isCasting = true;
            break;
         default:
            isCasting = false;
            break;
         }
         refreshAnimation();
         // The movement step averages the total step with its gear part and is capped at 30: a
         // total of 16 with 6 from gear gives 11.
         stats[1] = (short)((statValues[7] + stats[21]) / 2);
         if (stats[1] > 30)
            stats[1] = 30;
         return;
      }
   }

   /**
    * Runs at a frame end whose frame event fires. It charges mana for basic attacks, then strikes
    * every engaged, active enemy whose body box meets the attack box (near in y, except in demo
    * mode) and every active object near in y. Each enemy hit updates the crit flags, the effect
    * position, the combo and the gauge.
    */
   private void attackTargets()
   {
      if (isFrameEnd() && processFrameEvent())
      {
         // Basic attacks cost stats[17] mana per strike; when mana is short, the hero drops to
         // state 8, but this strike still lands.
         if (((!Game.demoMode) || (!General.flags[4])) && ((attributes[3] == 5) || (attributes[3] == 6) || (attributes[3] == 7)))
         {
            if (stats[4] < stats[17])
            {
               setState((short)8);
               Game.floatTexts.addElement(new FloatText(9, -1, attributes[8], attributes[9]));
            }
            else
            {
               addMana(-stats[17]);
            }
         }
         this.hitLanded = false;
         for (int i = 0; i < Game.enemyCount; ++i)
         {
            Entity enemy = Game.actors[Game.enemyIds[i]];
            boolean inRange = Game.demoMode ? true : isNearY(enemy);
            if (enemy != null && inRange && enemy.isEngaged() && enemy.isActive() && MathUtil.intersects(getAttackBox(), enemy.getBodyBox()))
            {
               // the target may evade; in states 4 to 8 its evade chance is a third
               if ((enemy.attributes[3] != 4 && enemy.attributes[3] != 5 && enemy.attributes[3] != 6 && enemy.attributes[3] != 7 && enemy.attributes[3] != 8
                     || !MathUtil.chance(enemy.stats[13] / 3, 100)) && (enemy.attributes[3] == 4 || enemy.attributes[3] == 5 || enemy.attributes[3] == 6
                     || enemy.attributes[3] == 7 || enemy.attributes[3] == 8 || !MathUtil.chance(enemy.stats[13], 100)))
               {
                  // The hit enemy turns to face the hero; a SturdyActor keeps its current state.
                  enemy.savedDirection = greaterAsShort(enemy.attributes[8], attributes[8]);
                  if (!(enemy instanceof SturdyActor))
                     enemy.setState((short)(13 + getFrameDamage()));
                  int power = Game.spriteFrames[attributes[6]].getPower(attributes[7], animFrame[0]);
                  // Base damage is attack plus up to MathUtil.random(10) percent of it: attack 200
                  // with a roll of 7 gives 214.
                  int damage = MathUtil.random(10) * stats[6] / 100 + stats[6];
                  int critRate = stats[8];
                  if ((this.activePet != null) && (this.activePet.stats[17] == 3))
                  {
                     // A type-3 pet adds its stats[19] plus a bonus that grows with player 0's
                     // missing health. Pet level 25 gives a factor of 5, and at 50 of 200 health
                     // this adds 5 * 150 * 10 / 200 = 37.
                     critRate = critRate + this.activePet.stats[19]
                           + (1 + (this.activePet.stats[0] / 10 << 1)) * (Game.players[0].stats[3] - Game.players[0].stats[2]) * 10 / Game.players[0].stats[3];
                  }
                  if (MathUtil.percentChance(critRate))
                  {
                     critHit = true;
                     plainHit = false;
                     if (enemy instanceof EnemyActor)
                        ((EnemyActor)enemy).critical = true;
                  }
                  else
                  {
                     critHit = false;
                     plainHit = true;
                     if (enemy instanceof EnemyActor)
                        ((EnemyActor)enemy).critical = false;
                  }
                  effectX = enemy.attributes[8];
                  effectY = enemy.attributes[9];
                  if ((attributes[3] >= 11) && (attributes[3] <= 14))
                  {
                     // Skills add their effect 4 as flat damage and their effect 9 as a percentage
                     // of attack.
                     damage = damage + this.skills[attributes[3] - 11].getEffects()[4] + stats[6] * this.skills[attributes[3] - 11].getEffects()[9] / 100;
                  }
                  // Demo mode uses plain attack, without the random part or skill bonuses.
                  if (Game.demoMode)
                     damage = stats[6];
                  enemy.takeHit(this, damage);
                  // Frames with power above 4 shake the screen.
                  if (power > 4)
                     Game.shakeScreen(5, 400);
                  this.hitLanded = true;
                  // Each hit rounds comboTicks up to the next whole turn, adding one to the combo
                  // shown as comboTicks/ticksPerCombo. For example, with ticksPerCombo 50,
                  // comboTicks 73 becomes 123, which rounds down to 100.
                  this.comboTicks += this.ticksPerCombo;
                  this.comboTicks = this.comboTicks / this.ticksPerCombo * this.ticksPerCombo;
                  this.gaugeTicks = 0;
               }
               else
               {
                  enemy.setState((short)9);
               }
            }
         }
         // Objects in range are always hit, with no evade roll and a damage bonus of (power - 1) *
         // 20.
         for (int i = 0; i < Game.objectCount; ++i)
         {
            Entity target;
            if ((target = Game.actors[Game.objectIds[i]]) != null && isNearY(target) && target.isActive() && MathUtil.intersects(getAttackBox(), target.getBodyBox()))
            {
               target.takeHit(this, (Game.spriteFrames[attributes[6]].getPower(attributes[7], animFrame[0]) - 1) * 20);
               this.hitLanded = true;
            }
         }
      }
   }

   /**
    * Damage is the attacker's attack plus bonus minus the hero's defence stats[7]; at 0 or less it
    * becomes MathUtil.random(6) instead, as with attack 80 against defence 100. With flag 8192 the
    * hit is ignored and false is returned; otherwise the result is true.
    */
   public final boolean takeHit(Entity attacker, int bonus)
   {
      if (hasFlag(8192))
         return false;
      int damage;
      if ((damage = attacker.stats[6] + bonus - stats[7]) <= 0)
         damage = MathUtil.random(6);
      // With config[31] at 5 or less, a lethal hit leaves 1 health and shows no damage number.
      if ((Game.config[31] <= 5) && (stats[2] <= damage))
      {
         stats[2] = 1;
      }
      else
      {
         stats[2] -= damage;
         Game.floatTexts.addElement(new FloatText(13, damage, attributes[8] - 20, attributes[9]));
      }
      this.damageTaken += damage;
      // Death enters state 33 and sets flag 16384.
      if (stats[2] <= 0)
      {
         setState((short)33);
         setFlag(16384);
      }
      // Being hit lets go of a grabbed enemy, which returns to state 1.
      if (this.grabbedSlot != -1)
      {
         Game.actors[this.grabbedSlot].setState((short)1);
         this.grabbedSlot = -1;
      }
      return true;
   }

   /**
    * Takes 50000 from health and, if that leaves it at 0 or below, dies as takeHit does; flag 8192
    * blocks it.
    */
   public final void instantKill(int amount)
   {
      if (hasFlag(8192))
         return;
      stats[2] -= 50000;
      if (stats[2] <= 0)
      {
         setState((short)33);
         setFlag(16384);
      }
   }

   /**
    * Takes the active pet out of play. It clears the pet's selection and its General flag (index -
    * 6), hides it with flag 8192, drops flags 16 and 8 and recomputes stats without a refill.
    */
   public final void dismissPet()
   {
      if (this.activePet == null)
         return;
      this.activePet.selected = false;
      General.flags[this.activePet.index - 6] = false;
      recomputeStats((byte)2);
      this.activePet.clearFlag(16);
      this.activePet.clearFlag(8);
      this.activePet.setFlag(8192);
      this.activePet = null;
   }

   /**
    * Brings activePet into play. If its slot attributes[1] no longer holds it, the pet takes a
    * free Game.actors slot, and with none free it stays hidden. It is then flagged, set to state 1
    * and placed on the hero.
    */
   public final void summonPet()
   {
      if (this.activePet == null)
         return;
      if ((this.activePet.attributes[1] >= Game.actors.length) || (Game.actors[this.activePet.attributes[1]] != this.activePet))
      {
         int slot;
         if ((slot = Game.findFreeSlot()) == -1)
            return;
         Game.actors[slot] = this.activePet;
         this.activePet.attributes[1] = (short)slot;
      }
      this.activePet.clearFlag(8192);
      this.activePet.selected = true;
      General.flags[this.activePet.index - 6] = true;
      recomputeStats((byte)2);
      this.activePet.setFlag(16);
      this.activePet.setFlag(8);
      this.activePet.setState((short)1);
      this.activePet.setPosition(attributes[8], attributes[9]);
   }

   /**
    * Swaps in the pet only if it is not already selected, dismissing the current pet first.
    * Returns true even when summonPet finds no free slot.
    */
   public final boolean equipPet(General pet)
   {
      if ((pet != null) && (!pet.selected))
      {
         if (this.activePet != null)
            dismissPet();
         this.activePet = pet;
         summonPet();
         return true;
      }
      return false;
   }

   public final void addHealth(int amount)
   {
      stats[2] += amount;
      Game.floatTexts.addElement(new FloatText(0, amount, attributes[8], attributes[9]));
      clampStats();
   }

   public final void addEnergy(int amount, boolean showText)
   {
      stats[4] += amount;
      Game.floatTexts.addElement(new FloatText(1, amount, attributes[8], attributes[9]));
      clampStats();
   }

   /**
    * Level-ups are handled later in paint, one per paint.
    */
   public final void addExp(int amount)
   {
      this.exp += amount;
      if (amount > 0)
         Game.floatTexts.addElement(new FloatText(2, amount, attributes[8], attributes[9]));
   }

   /**
    * gold can go past the short range while stats[10] saturates: 32000 plus 1000 leaves gold at
    * 33000 and stats[10] at 32767. If stats[10] holds more than gold, gold first catches up to it.
    */
   public final void addGold(int amount)
   {
      if (this.gold < stats[10])
         this.gold = stats[10];
      if ((this.gold += amount) < 32767)
         stats[10] = (short)this.gold;
      else
         stats[10] = 32767;
      if (amount > 0)
         Game.floatTexts.addElement(new FloatText(3, amount, attributes[8], attributes[9]));
   }

   /**
    * Stores equipment in itemsById with a count of 1. Before the item is keyed by getId(),
    * attrs[3] is raised by 100 plus the highest getId() among owned items of the same index.
    * Always returns true.
    */
   public final boolean addItem(Equipment item, boolean showText)
   {
      short maxId = 0;
      Enumeration elements = this.itemsById.elements();
      while (elements.hasMoreElements())
      {
         Equipment owned;
         if ((owned = (Equipment)elements.nextElement()).getIndex() == item.getIndex())
            maxId = owned.getId() > maxId ? owned.getId() : maxId;
      }
      item.attrs[3] += maxId + 100;
      item.attrs[2] = 1;
      this.itemsById.put(String.valueOf(item.getId()), item);
      if (showText)
         Game.floatTexts.addElement(new FloatText(5, item.getName(), attributes[8], attributes[9]));
      return true;
   }

   /**
    * Type 0 counts itemsById entries with the same index; any other type returns the stack count
    * of the first matching bag entry, or 0 if there is none.
    */
   public final short countItem(Equipment item)
   {
      short count = 0;
      if (item.getType() != 0)
      {
         Enumeration elements = this.bagItems.elements();
         while (elements.hasMoreElements())
         {
            Equipment stored;
            if ((stored = (Equipment)elements.nextElement()).getIndex() == item.getIndex())
               return stored.attrs[2];
         }
         return count;
      }
      Enumeration elements = this.itemsById.elements();
      while (elements.hasMoreElements())
      {
         Equipment owned;
         if ((owned = (Equipment)elements.nextElement()).getIndex() == item.getIndex())
            count++;
      }
      return count;
   }

   /**
    * Lowers the count of an owned, unworn item in itemsById and removes it when nothing remains.
    * Worn items (attrs[6] equal to 1), negative ids and missing ids give false.
    */
   public final boolean consumeItem(Equipment item, int amount)
   {
      if (item == null)
         return false;
      short id = item.getId();
      Equipment owned;
      if ((id >= 0) && ((owned = (Equipment)this.itemsById.get(String.valueOf(id))) != null) && (owned.attrs[6] != 1))
      {
         int remaining;
         if ((remaining = owned.attrs[2] - amount) > 0)
            owned.attrs[2] = (short)remaining;
         else
            this.itemsById.remove(String.valueOf(id));
         return true;
      }
      return false;
   }

   /**
    * Returns the item's stats minus those of the item worn in the same slot, so attack 30 against
    * a worn 20 gives 10. When that slot is empty, or the flag maps to no slot, the item's own
    * stats come back.
    */
   public final short[] getEquipStats(Equipment item)
   {
      int slot = -1;
      switch (item.getFlag())
      {
      case 0:
         slot = 22;
         break;
      case 1:
         slot = 23;
         break;
      case 2:
         slot = 24;
         break;
      case 3:
         slot = 25;
         break;
      case 4:
         slot = 26;
         break;
      default:
         break;
      }
      short[] itemStats = item.getStats();
      if (slot != -1)
      {
         Equipment equipped;
         if ((equipped = (Equipment)this.itemsById.get(String.valueOf(stats[slot]))) == null)
            return itemStats;
         short[] equippedStats = equipped.getStats();
         short[] difference = new short[itemStats.length];
         for (int j = 0; j < equippedStats.length; ++j)
            difference[j] = (short)(itemStats[j] - equippedStats[j]);
         return difference;
      }
      return itemStats;
   }

   /**
    * Returns 0 when equipped, 1 when the level is too low, 2 when the job is wrong and 3 when
    * already worn, matching equipMessages. The id must be in itemsById.
    */
   public final int equipItem(Equipment item)
   {
      short id = item.getId();
      Equipment owned;
      if ((owned = (Equipment)this.itemsById.get(String.valueOf(id))).attrs[6] == 1)
         return 3;
      short[] allowedTypes = GameData.jobEquipTypes[stats[20]];
      int allowed = 0;
      // Scans the job's allowed types until one matches attrs[1].
      for (int j = 0; j < allowedTypes.length; ++j)
      {
         short type = GameData.jobEquipTypes[stats[20]][j];
         if ((allowed |= owned.attrs[1] == type ? 1 : 0) != 0)
            break;
      }
      if (allowed == 0)
         return 2;
      // The required level is getRequiredLevel(2) plus Equipment.extraReqLevels indexed by
      // attrs[11].
      if (stats[0] < owned.getRequiredLevel(2) + Equipment.extraReqLevels[owned.attrs[11]])
         return 1;
      int slot = -1;
      switch (owned.getFlag())
      {
      case 0:
         slot = 22;
         break;
      case 1:
         slot = 23;
         break;
      case 2:
         slot = 24;
         break;
      case 3:
         slot = 25;
         break;
      case 4:
         slot = 26;
         break;
      default:
         break;
      }
      // A worn item in the same slot comes off first, so each slot holds one id.
      if (stats[slot] != -1)
         unequipSlot(stats[slot]);
      stats[slot] = (short)id;
      // stats[27] to stats[31] hold attrs[4] of the item worn in slots 22 to 26.
      stats[slot + 5] = owned.attrs[4];
      recomputeStats((byte)1);
      owned.attrs[6] = 1;
      return 0;
   }

   /**
    * Empties the slot of item id, zeroes its paired value at slot + 5, recomputes stats without a
    * refill and clears the worn mark. Always returns true.
    */
   private boolean unequipSlot(int id)
   {
      Equipment item = (Equipment)this.itemsById.get(String.valueOf(id));
      int slot = -1;
      switch (item.getFlag())
      {
      case 0:
         slot = 22;
         break;
      case 1:
         slot = 23;
         break;
      case 2:
         slot = 24;
         break;
      case 3:
         slot = 25;
         break;
      case 4:
         slot = 26;
         break;
      default:
         break;
      }
      stats[slot] = -1;
      stats[slot + 5] = 0;
      recomputeStats((byte)1);
      item.attrs[6] = 0;
      return true;
   }

   /**
    * A same-named item stacks by raising the stored count, and the new object is not kept.
    * Otherwise the item itself is stored under its id with its count raised by one.
    */
   public final boolean addItemToBag(Equipment item, boolean showText)
   {
      Enumeration keys = this.bagItems.keys();
      while (keys.hasMoreElements())
      {
         String key = (String)keys.nextElement();
         Equipment stored;
         if (Equipment.isSameName(stored = (Equipment)this.bagItems.get(key), item))
         {
            stored.attrs[2]++;
            if (showText)
               Game.floatTexts.addElement(new FloatText(4, item.getName(), attributes[8], attributes[9]));
            return true;
         }
      }
      item.attrs[2]++;
      this.bagItems.put(String.valueOf(item.getId()), item);
      if (showText)
         Game.floatTexts.addElement(new FloatText(4, item.getName(), attributes[8], attributes[9]));
      return true;
   }

   /**
    * Items with flags other than 2 and 3 merge the whole count into one stack. Flags 2 and 3 are
    * added one at a time as fresh Equipment.create(1, attrs[1]) copies.
    */
   public final boolean addItemStack(Equipment item, int count, boolean checkPetSlots)
   {
      if ((item.getFlag() != 3) && (item.getFlag() != 2))
      {
         Enumeration keys = this.bagItems.keys();
         while (keys.hasMoreElements())
         {
            String key = (String)keys.nextElement();
            Equipment stored;
            if (Equipment.isSameName(stored = (Equipment)this.bagItems.get(key), item))
            {
               stored.attrs[2] += count;
               return true;
            }
         }
         item.attrs[2] += count;
         this.bagItems.put(String.valueOf(item.getId()), item);
         return true;
      }
      for (int i = 0; i < count; ++i)
      {
         Equipment copy = Equipment.create((short)1, item.attrs[1]);
         // With index 46 and a full pet queue, each of the count copies turns into 10 of item 47
         // and a toast, so count 3 gives 30.
         if (checkPetSlots && copy.getIndex() == 46)
         {
            // pet slots full: give pet food instead
            if (this.petQueue.size() >= 6)
            {
               Game.toastVisible = true;
               Game.toastText = "由于你的宠物栏已满,送你10个宠物口粮!";
               addItemStack(Equipment.create((short)1, (short)47), 10, false);
            }
            else
            {
               addItemToBag(copy, false);
            }
         }
         else
         {
            addItemToBag(copy, false);
         }
      }
      return true;
   }

   /**
    * Returns 0 when used, 1 when missing or empty, 2 when mana is full, 3 when health is full and
    * 4 when both are full, matching useMessages. Types 8 and 9 restore both health and mana.
    */
   public final byte useItem(int id)
   {
      Equipment item;
      if ((item = (Equipment)this.bagItems.get(String.valueOf(id))) == null)
         return 1;
      if (item.attrs[2] > 0)
      {
         short[] effects = item.getStats();
         if ((item.attrs[1] != 8) && (item.attrs[1] != 9))
         {
            // Effect entries act by index: 0 heals, 1 raises maximum health, 2 restores mana, 3
            // raises maximum mana, 4 raises attack and 5 raises defence. Entries 1, 3, 4 and 5
            // change stats directly, and recomputeStats overwrites them the next time it runs.
            for (int j = 0; j < effects.length; ++j)
            {
               if (effects[j] != 0)
               {
                  switch (j)
                  {
                  case 0:
                     if (stats[2] == stats[3])
                        return 3;
                     addHealth(effects[j]);
                     break;
                  case 1:
                     stats[3] += effects[j];
                     Game.floatTexts.addElement(new FloatText(0, effects[j], attributes[8], attributes[9]));
                     break;
                  case 2:
                     if (stats[4] == stats[5])
                        return 2;
                     addEnergy(effects[j], true);
                     break;
                  case 3:
                     stats[5] += effects[j];
                     Game.floatTexts.addElement(new FloatText(1, effects[j], attributes[8], attributes[9]));
                     break;
                  case 4:
                     stats[6] += effects[j];
                     Game.floatTexts.addElement(new FloatText(15, effects[j], attributes[8], attributes[9]));
                     break;
                  case 5:
                     stats[7] += effects[j];
                     Game.floatTexts.addElement(new FloatText(14, effects[j], attributes[8], attributes[9]));
                     break;
                  default:
                     break;
                  }
               }
            }
         }
         else
         {
            // Types 8 and 9 restore only the values that are not already full.
            if ((stats[2] == stats[3]) && (stats[4] == stats[5]))
               return 4;
            if (stats[2] < stats[3])
               addHealth(effects[0]);
            if (stats[4] < stats[5])
               addEnergy(effects[2], true);
         }
         clampStats();
         // One use comes off the stack, and the bag entry is removed at 0.
         item.attrs[2]--;
         if (item.attrs[2] <= 0)
            this.bagItems.remove(String.valueOf(id));
         return 0;
      }
      return 1;
   }

   /**
    * Hook that setState calls first on each entry; it does nothing for the hero.
    */
   void onStateExit()
   {
   }

   /** Writes this hero and the progress into the chosen save slot. */
   public final void persist()
   {
      SaveManager.store(SaveManager.slot);
   }

   /** The experience gained in this level and the experience the next level needs. */
   public final void updateExpBar()
   {
      this.expCurrent = this.exp;
      this.expMax = this.expToLevel;
   }

   public final byte useBagItem(Equipment item)
   {
      return useItem(item.getId());
   }

   /**
    * updateState calls kind 0 for health and kind 1 for mana. Types are tried from lowest, 0 to 3
    * for health and 4 to 7 for mana, then the combined types 8 and 9. The first matching bag item
    * is used, and true comes back once one is found, whatever useItem answers.
    */
   public final boolean usePotion(byte kind)
   {
      switch (kind)
      {
      case 0:
      {
         for (short type = 0; type < 4; type++)
         {
            // The sample is created only to compare getIndex with the bag entries.
            Equipment sample = Equipment.create((short)1, type);
            Enumeration elements = this.bagItems.elements();
            while (elements.hasMoreElements())
            {
               Equipment stored;
               if ((stored = (Equipment)elements.nextElement()).getIndex() == sample.getIndex())
               {
                  useBagItem(stored);
                  return true;
               }
            }
         }
         Equipment elixirA = Equipment.create((short)1, (short)8);
         Equipment elixirB = Equipment.create((short)1, (short)9);
         Enumeration elements = this.bagItems.elements();
         while (elements.hasMoreElements())
         {
            Equipment stored;
            if ((stored = (Equipment)elements.nextElement()).getIndex() == elixirA.getIndex() || stored.getIndex() == elixirB.getIndex())
            {
               useBagItem(stored);
               return true;
            }
         }
         break;
      }
      case 1:
      {
         for (short type = 4; type < 8; type++)
         {
            Equipment sample = Equipment.create((short)1, type);
            Enumeration elements = this.bagItems.elements();
            while (elements.hasMoreElements())
            {
               Equipment stored;
               if ((stored = (Equipment)elements.nextElement()).getIndex() == sample.getIndex())
               {
                  useBagItem(stored);
                  return true;
               }
            }
         }
         Equipment elixirA = Equipment.create((short)1, (short)8);
         Equipment elixirB = Equipment.create((short)1, (short)9);
         Enumeration elements = this.bagItems.elements();
         while (elements.hasMoreElements())
         {
            Equipment stored;
            if ((stored = (Equipment)elements.nextElement()).getIndex() == elixirA.getIndex() || stored.getIndex() == elixirB.getIndex())
            {
               useBagItem(stored);
               return true;
            }
         }
         break;
      }
      default:
         break;
      }
      return false;
   }

   /**
    * Lowers the stack by amount and removes the entry when nothing remains. A missing id prints
    * the id's low 12 bits and returns false.
    */
   public final boolean discardById(int id, int amount)
   {
      Equipment item;
      if ((item = (Equipment)this.bagItems.get(String.valueOf(id))) == null)
      {
         System.out.println("丢弃的物品不存在，id =  " + (id & 0xFFF));
         return false;
      }
      int remaining;
      if ((remaining = item.attrs[2] - amount) > 0)
      {
         item.attrs[2] = (short)remaining;
      }
      else
      {
         item.attrs[2] = (short)remaining;
         this.bagItems.remove(String.valueOf(id));
      }
      return true;
   }

   public final boolean discardItem(Equipment item, int amount)
   {
      return discardById(item.getId(), amount);
   }

   /**
    * Sets Game.playerJob from attributes[6], which init sets to the job, and returns the same
    * player; null passes through.
    */
   public static PlayerActor resolvePlayer(PlayerActor player)
   {
      if (player == null)
         return null;
      Game.playerJob = (byte)player.attributes[6];
      return player;
   }

   /**
    * Switches between town and battle mode. Entering town loads the compass images, uses sprite
    * set 68 for jobType 2 or 75 otherwise, and centres the camera on the hero. If the current save
    * slot holds a chest list of the same length, its taken marks are copied in. Leaving town
    * releases the images, summons the pet, returns to the job's sprite set and takes the spawn
    * point from Game.spawnPoints[0].
    */
   public final void setInTown(boolean inTown)
   {
      if (inTown)
      {
         this.inTown = true;
         compassImage = MathUtil.loadImage("luopan", compassImage);
         shineImage1 = MathUtil.loadImage("shan1", shineImage1);
         shineImage2 = MathUtil.loadImage("shan2", shineImage2);
         setFlag(16);
         setFlag(8);
         attributes[6] = this.jobType == 2 ? (short)68 : (short)75;
         setState((short)0);
         refreshAnimation();
         attributes[7] = 0;
         Game.setCameraTarget(this, 15);
         // The camera origin sits 120 to the left of and 160 above the hero.
         Game.setCamera(attributes[8] - 120, attributes[9] - 160);
         if (SaveManager.hasRecord("RMS_Role", SaveManager.slot) && this.chestSlots.length == SaveManager.saves[SaveManager.slot - 1].chestSlots.length)
         {
            for (int i = 0; i < this.chestSlots.length; ++i)
               if (SaveManager.saves[SaveManager.slot - 1].chestSlots[i] == -1)
                  this.chestSlots[i] = -1;
            return;
         }
      }
      else
      {
         compassImage = null;
         shineImage1 = null;
         shineImage2 = null;
         this.inTown = false;
         summonPet();
         attributes[6] = stats[20];
         setState((short)0);
         spawnX = Game.spawnPoints[0][8];
         spawnY = Game.spawnPoints[0][9];
      }
   }

}
