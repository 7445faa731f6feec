import java.util.Hashtable;

/**
 * The dialogue scripts, the people of each level with their quests, and the stats each unit type
 * starts with.
 */
public final class DataLookup
{
  // Each script is a list of lines {card, text}: card 100 shows portrait 0, 101 portrait 2 and 5
  // none; text indexes Strings.texts.
  public static int[][][] lines = {
    {{100, 0}, {101, 1}, {100, 2}},
    {{100, 3}, {101, 4}},
    {{100, 5}}
  };

  // One row per person: level, unit id, script (-1 none), then the entry getEntry gives: 0 for a
  // shop, 1 for talk only, or 1 + n followed by n quest entries (quest id + 1).
  private static int[][] people = {
    {0, 1, -1, 0},
    {0, 2, -1, 0},
    {0, 3, -1, 0},
    {0, 4, -1, 0},
    {0, 5, -1, 0},
    {0, 31, -1, 0},
    {0, 7, 0, 9, 25, 26, 27, 28, 29, 30, 31, 32}
  };

  // The quest sign worked out for each person, by level and unit id.
  private static Hashtable marks = new Hashtable();

  private static int[] bossNames = {-290, -292, -293, -294};

  // The unit initSprite last gave its stats; placeItem puts the sign on it.
  private static Sprite unit;

  public static void init()
  {
    marks = new Hashtable();
  }

  private static int[] find(int level, int id)
  {
    for (int i = 0; i < people.length; i++)
    {
      if (people[i][0] == level && people[i][1] == id)
      {
        return people[i];
      }
    }
    return null;
  }

  /**
   * The entry of a person: {0} a shop, {1} talk only, {1 + n, quest entries} a quest giver.
   * Anyone not listed only talks.
   */
  public static int[] getEntry(int level, int id)
  {
    int[] row = find(level, id);
    if (row == null)
    {
      return new int[] {1};
    }
    int[] entry = new int[row.length - 3];
    System.arraycopy(row, 3, entry, 0, entry.length);
    return entry;
  }

  // The script of a person, or -1 when there is none.
  public static int findDialogue(int level, int id)
  {
    int[] row = find(level, id);
    return row == null ? -1 : row[2];
  }

  /**
   * Works out a person's sign: 0 when one of its quests can be taken, 1 when a taken one can be
   * handed in, none otherwise.
   */
  public static void loadItem(int level, int id)
  {
    int[] entry = getEntry(level, id);
    int sign = -1;
    for (int i = 1; i < entry[0]; i++)
    {
      int quest = entry[i] - 1;
      if (ItemTable.entries[entry[i]].status == 2 && ItemTable.isMet(quest))
      {
        sign = 1;
        break;
      }
      if (ItemTable.entries[entry[i]].status == 0 && sign == -1)
      {
        sign = 0;
      }
    }
    Integer key = new Integer(level * 1000 + id);
    if (sign == -1)
    {
      marks.remove(key);
    }
    else
    {
      marks.put(key, new Integer(sign));
    }
  }

  // Puts the sign worked out for this person on the unit just prepared.
  public static void placeItem(int level, int id)
  {
    Integer sign = (Integer) marks.get(new Integer(level * 1000 + id));
    if (unit != null && unit.itemId == id)
    {
      unit.signIndex = sign == null ? -1 : sign.intValue();
    }
  }

  /**
   * Gives a unit the stats of its type. Position, direction, start state, path and event come
   * from the level and are kept.
   */
  public static void initSprite(Sprite s)
  {
    unit = s;
    int t = s.type;
    // A reused slot starts from the plain values.
    s.faction = 0;
    s.experience = 0;
    s.bossTier = 0;
    s.nameIndex = -1;
    s.moveFlags = 0;
    s.fallKillsOthers = 0;
    s.lootPending = 0;
    if (t != 0)
    {
      // -1: no health, so nothing can hit the unit.
      s.maxHp = -1;
      s.hp = -1;
    }
    // The walking speed in pixels a frame.
    s.walkSpeed = 2;
    if (t == 0)
    {
      s.kind = 0;
      s.moveFlags = 1;
      s.walkSpeed = 4;
      applyStats(s);
    }
    else if (t == 98)
    {
      s.kind = 0;
      s.moveFlags = 1;
      s.walkSpeed = 4;
      s.maxHp = PlayerData.maxHp[0];
      s.hp = s.maxHp;
      s.power = (short) PlayerData.attack[1];
      s.defense = PlayerData.defense[1];
      // How far in front it reaches with an attack.
      s.attackReach = 40;
    }
    else if (t == 1)
    {
      s.kind = 10;
    }
    else if (t == 162 || t >= 180 && t <= 181 || t >= 250 && t <= 256 && t != 255)
    {
      s.kind = 3;
      s.moveFlags = 1;
    }
    else if (t >= 6 && t <= 35)
    {
      s.kind = 2;
      s.faction = 1;
      s.maxHp = 30 + (t - 6) * 25;
      s.hp = s.maxHp;
      s.power = (short) (5 + (t - 6) * 3);
      s.defense = t - 6;
      s.experience = 10 + (t - 6) * 5;
      s.rank = (byte) (1 + (t - 6) / 5);
      s.moveFlags = 1;
      s.attackReach = 40;
      s.lootPending = 1;
      s.dropTable = new int[] {40, 60, 0, 20, 3, 10};
    }
    else if (t >= 272 && t <= 294)
    {
      // Bosses are named from the end of Strings.titles by the codes 290, 292, 293 and 294.
      s.kind = 2;
      s.faction = 3;
      s.maxHp = 1000 + (t - 272) * 200;
      s.hp = s.maxHp;
      s.power = (short) (40 + (t - 272) * 5);
      s.defense = 10 + (t - 272);
      s.experience = 500 + (t - 272) * 100;
      s.rank = 5;
      s.bossTier = 2;
      s.nameIndex = bossNames[(t - 272) % 4];
      s.moveFlags = 1;
      s.attackReach = 60;
      // A boss's fall takes the others of its level down with it.
      s.fallKillsOthers = 1;
      s.lootPending = 1;
      s.dropTable = new int[] {42, 100, 1, 100, 13, 50};
    }
    else
    {
      // Shots, effects and drops touch nothing by their boxes; the spawning code sorts shots
      // further. Spawned, they start alive (a level unit takes its state from the level).
      s.kind = 4;
      s.state = 2;
    }
  }

  /**
   * Works the player's stats out again and gives them to the player's unit; hp stays within the
   * new maximum.
   */
  public static void applyStats(Sprite s)
  {
    PlayerData.update();
    s.maxHp = PlayerData.maxHp[0];
    if (s.hp > s.maxHp)
    {
      s.hp = s.maxHp;
    }
    s.power = (short) PlayerData.attack[0];
    s.defense = PlayerData.defense[0];
  }

  // The name and level of talent i.
  public static String talentText(byte i)
  {
    return new StringBuffer(Strings.unlockNames[i]).append("  等级").append(PlayerData.talentLevels[i]).toString();
  }
}
