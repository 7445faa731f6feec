/**
 * The quests and their rewards. entries is read at quest id + 1: ids 0 to 23 are the side quests
 * of the task board, 24 to 31 the main quests.
 */
public final class ItemTable
{
  public static final class Quest
  {
    // 0 not taken, 2 taken, 3 done, 4 rewarded.
    public int status;
    // {unit type, kills needed, kills made}, or null when the quest is not won by kills.
    public int[] killTarget;
    // The stage (GameCanvas.currentStage) and the lowest difficulty + 1 at which kills count.
    public int requiredStep;
    public int requiredMode;
    // 3 grants rewards; 0 gold and experience only.
    public int kind;
    public int stock;
    public int gold;
    public int exp;
    public Item[] rewards;
  }

  public static Quest[] entries;
  public static int[] unlocked;

  // One row per quest id: [0] id + 1, [1] and [2] the range of PlayerData.maxMap a side quest (the
  // first 24) is offered at, [3] difficulty, [7] difficulty multiplier.
  public static final short[][] taskTable = new short[32][8];

  static
  {
    for (int q = 0; q < taskTable.length; q++)
    {
      taskTable[q][0] = (short) (q + 1);
      taskTable[q][1] = (short) (1 + q / 5);
      taskTable[q][2] = (short) (2 + q / 5);
      taskTable[q][3] = (short) (1 + q / 5);
      taskTable[q][7] = 3;
    }
    reset();
  }

  public static void reset()
  {
    // The enemy types of stages 1 to 5, two per stage.
    int[] types = {6, 7, 8, 8, 9, 10, 11, 12, 13, 14};
    entries = new Quest[33];
    unlocked = new int[32];
    for (int i = 0; i < entries.length; i++)
    {
      Quest quest = entries[i] = new Quest();
      int q = i - 1;
      if (q < 0)
      {
        // The entry of no quest counts as rewarded, so the triggers that ask for none fire.
        quest.status = 4;
      }
      else if (q < 24)
      {
        quest.killTarget = new int[] {types[q / 5 * 2 + q % 2], 5 + q % 3 * 5, 0};
        quest.requiredStep = 1 + q / 5;
        quest.gold = 200 * i;
        quest.exp = 100 * i;
        if (q % 4 == 3)
        {
          quest.kind = 3;
          quest.stock = 1;
          quest.rewards = new Item[] {new Item((byte) (13 + q / 5), 1)};
        }
      }
      else
      {
        quest.gold = 1000 * (q - 23);
        quest.exp = 500 * (q - 23);
      }
    }
  }

  // Starts a quest: its kill count begins at 0.
  public static void select(int questId)
  {
    if (entries[questId + 1].killTarget != null)
    {
      entries[questId + 1].killTarget[2] = 0;
    }
  }

  public static boolean isObtained(int questId)
  {
    return entries[questId + 1].status >= 3;
  }

  public static boolean isMet(int questId)
  {
    int[] target = entries[questId + 1].killTarget;
    return target != null && target[2] >= target[1];
  }
}
