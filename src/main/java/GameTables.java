/**
 * The game's fixed tables and the few flags the screens share.
 */
public final class GameTables
{
  // The play mode; Sprite and BattleMenu treat mode 1 apart.
  public static int mode;
  public static boolean challengeActive;
  public static boolean menuLocked;
  public static int difficulty;
  public static int levelCapActivated;
  public static int runKills;
  public static int runScore;
  public static int runTime;
  public static int speed;

  // The one-time activations, saved in the "Item" record. item47Active is the licence: only a
  // completed purchase of billing point 0 sets it.
  public static byte item18Active;
  public static byte item19Active;
  public static byte item20Active;
  public static byte item47Active;

  // Spare unit slots after the level's own units, for shots, effects and drops.
  public static int spriteSlots = 48;

  // One row per item id: id, effect kind, buy price, amount (weapons: attack), defense, agility,
  // weapon price. Ids 26 to 39 are weapons, 40 the money, 46 to 48 menu entries.
  public static int[][] itemStats = {
    {0, 0, 50, 100, 0, 0, 0},
    {1, 0, 150, 300, 0, 0, 0},
    {2, 1, 300, 50, 0, 0, 0},
    {3, 2, 50, 50, 0, 0, 0},
    {4, 2, 150, 150, 0, 0, 0},
    {5, 3, 300, 50, 0, 0, 0},
    {6, 4, 2000, 20, 0, 0, 0},
    {7, 5, 2000, 10, 0, 0, 0},
    {8, 6, 2000, 2, 0, 0, 0},
    {9, 7, 2000, 1, 0, 0, 0},
    {10, 8, 2000, 1, 0, 0, 0},
    {11, 13, 2000, 10, 0, 0, 0},
    {12, 12, 500, 0, 0, 0, 0},
    {13, 10, 100, 0, 0, 0, 0},
    {14, 10, 300, 0, 0, 0, 0},
    {15, 10, 600, 0, 0, 0, 0},
    {16, 10, 1000, 0, 0, 0, 0},
    {17, 10, 1500, 0, 0, 0, 0},
    {18, 11, 5000, 0, 0, 0, 0},
    {19, 11, 5000, 0, 0, 0, 0},
    {20, 11, 5000, 0, 0, 0, 0},
    {21, 9, 200, 0, 0, 0, 0},
    {22, 14, 1000, 0, 0, 0, 0},
    {23, 14, 1000, 0, 0, 0, 0},
    {24, 14, 1000, 0, 0, 0, 0},
    {25, 14, 1000, 0, 0, 0, 0},
    {26, 10, 0, 10, 1, 1, 500},
    {27, 10, 0, 20, 2, 2, 1000},
    {28, 10, 0, 35, 3, 3, 2000},
    {29, 10, 0, 50, 4, 4, 4000},
    {30, 10, 0, 70, 5, 5, 8000},
    {31, 10, 0, 15, 1, 2, 800},
    {32, 10, 0, 25, 2, 3, 1500},
    {33, 10, 0, 40, 3, 4, 3000},
    {34, 10, 0, 55, 4, 5, 5000},
    {35, 10, 0, 30, 3, 2, 1800},
    {36, 10, 0, 45, 4, 3, 3500},
    {37, 10, 0, 60, 5, 4, 6000},
    {38, 10, 0, 80, 6, 6, 9000},
    {39, 10, 0, 100, 8, 8, 12000},
    {40, 10, 0, 0, 0, 0, 0},
    {41, 10, 10, 0, 0, 0, 0},
    {42, 10, 20, 0, 0, 0, 0},
    {43, 10, 30, 0, 0, 0, 0},
    {44, 10, 40, 0, 0, 0, 0},
    {45, 10, 50, 0, 0, 0, 0},
    {46, 10, 0, 0, 0, 0, 0},
    {47, 10, 0, 0, 0, 0, 0},
    {48, 10, 0, 0, 0, 0, 0}
  };

  // Enchant spells 0 to 12: price per level and stat gained per level.
  public static int[][] enchantStats = {
    {200, 5}, {200, 5}, {200, 3}, {300, 2}, {300, 2}, {300, 3}, {400, 1}, {400, 2}, {500, 1},
    {800, 10}, {800, 10}, {1000, 10}, {1000, 10}
  };

  // Stones used by one upgrade, by stone tier.
  public static int[] stonesPerUpgrade = {3, 3, 4, 4, 5};

  // The town screens in tab order.
  public static int[] cityScreens = {5, 6, 7, 8, 9, 10, 11, 12};

  // World map stages: index, marker x, y, the stage up, down, left and right (-1 none), image
  // slot, image x, y, level started.
  public static int[][] stageLinks = {
    {0, 40, 220, -1, -1, -1, 1, 0, 24, 180, 0},
    {1, 100, 190, -1, -1, 0, 2, 1, 84, 150, 3},
    {2, 170, 200, 3, -1, 1, -1, 2, 154, 160, 11},
    {3, 200, 130, -1, 2, 4, -1, 3, 184, 90, 21},
    {4, 130, 90, -1, -1, 5, 3, 4, 114, 50, 31},
    {5, 60, 60, -1, -1, -1, 4, 5, 44, 20, 41}
  };

  // The scene played on entering stage s, at s - 1.
  public static int[] cutsceneIds = {0, 1, 2, 3, 4};

  // Spell damage, delay and cost, by the spell's enchant level - 1.
  public static int[] splashDamage = {40, 60, 80, 100, 130};
  public static int[] baseDamage = {50, 70, 90, 120, 150};
  public static int[] chainDamage = {30, 45, 60, 80, 100};
  public static int[] baseCost = {60, 80, 100, 130, 160};
  public static byte[] spellDelay = {5, 6, 7, 8, 10};

  public static int[][] burstOffsets = {
    {-40, 0}, {40, 0}, {0, -40}, {0, 40}, {-30, -30}, {30, 30},
    {-30, 30}, {30, -30}, {-60, 0}, {60, 0}, {0, -60}, {0, 60}
  };
  public static int[][] swarmOffsets = {
    {-40, 0}, {40, 0}, {0, -30}, {0, 30}, {-30, -20}, {30, 20}, {-30, 20}, {30, -20}
  };
  public static int[][] stormOffsets = {
    {-80, 0}, {80, 0}, {0, -50}, {0, 50}, {-60, -40}, {60, 40},
    {-60, 40}, {60, -40}, {-100, -20}, {100, 20}, {-20, -60}, {20, 60}
  };

  // Percent per point of PlayerData.attributes: [2] off skill costs, [8] of the damage dealt
  // back as energy, [10] and [11] of hp and energy regained.
  public static int[] costDiscounts = {0, 0, 5};
  public static int[] rates = {0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 1};

  // Talent points on the talent screen, and the four link marks between them.
  public static int[][] skillPositions = {{40, 80}, {40, 140}, {40, 200}, {160, 80}, {160, 140}, {160, 200}};
  public static int[] skillLinkA = {40, 110};
  public static int[] skillLinkB = {40, 170};
  public static int[] skillLinkC = {160, 110};
  public static int[] skillLinkD = {160, 170};

  // Image names.
  public static String[] statusImages = {"icon_item0", "icon_item1", "icon_item2", "icon_item3", "icon_item4", "icon_item5"};
  public static String[] equipImages = {"ui_equip0", "ui_equip1"};
  public static String[] auxNames = {"icon_talent0", "icon_talent1", "icon_talent2"};
  public static String[] tierImages = {"icon_tier0", "icon_tier1", "icon_tier2", "icon_tier3", "icon_tier4"};
  public static String[] skillImages = {
    "icon_spell0", "icon_spell1", "icon_spell2", "icon_spell3", "icon_spell4", "icon_spell5", "icon_spell6",
    "icon_spell7", "icon_spell8", "icon_spell9", "icon_spell10", "icon_spell11", "icon_spell12", "icon_spell13"
  };
  public static String[] portraitImages = {"head0", "head1", "head2", "head3", "head4", "head5"};
  public static String[] battleImages = {"ui_boss"};
  // [0] is the prefix of the stage images area0 to area5.
  public static String[] shopImages = {"area", "map_flag", "map_mark", "map_bg", "map_diff"};
}
