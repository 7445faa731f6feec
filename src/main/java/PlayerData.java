/**
 * The player's state: stats, money, items and equipment, stage progress, quests, titles and
 * talents. The per-character arrays hold the player at index 0 and the companion at index 1.
 * save() and load() keep it in record 1 of the store "MainActor".
 */
public final class PlayerData
{
  /**
   * The inventory. selectedItem indexes it, so changing the order or removing an entry must also
   * fix selectedItem. addItem and removeItem replace the array rather than resize it.
   */
  public static Item[] items;
  // The index in items of the equipped weapon, -1 when none is worn.
  public static byte selectedItem;
  /**
   * Kept equal to items.length by reset, addItem, removeItem and load.
   */
  public static int itemCount;
  public static int money;
  public static int moneySpent;

  /**
   * Character level per slot. Index 0 drives update and expToNextLevel; reset starts both slots at
   * 1.
   */
  public static int[] upgradeLevels;
  public static int[] experience;
  // 气力, spent on skills and gained on hits.
  public static int[] current;
  /**
   * update sets this to 100 + mpBonus, so it does not grow with level.
   */
  public static int[] maxMp;
  public static int[] maxHp;
  public static int[] attack;
  public static int[] defense;
  public static int[] agility;
  // Per enchant spell id, the level it has in the equipped weapon.
  public static int[] attributes;
  public static int[] baseCost = {10};
  public static int hpBonus;
  public static int mpBonus;
  public static int attackBonus;
  public static int speedBonus;
  public static int defenseBonus;
  public static int expBonus;
  public static int bonusPercent;

  // -1 locked, 0 won.
  public static int[] titleFlags;
  public static int selectedTitle;
  public static int[] talentLevels;
  public static int talentPoints;
  public static int talentTotal;

  // [0] the main quest, [1] the side quest, -1 when none.
  public static int[] questIds;
  public static int[] offeredTasks;
  // Per stage: [0] the chosen difficulty, [1] the highest open difficulty, -1 while closed.
  public static byte[][] stageProgress;
  /**
   * Derived by update: the highest stage index whose open difficulty is not -1.
   */
  public static int maxMap;

  public static int smithyLevel;
  public static int magicLevel;
  public static int[] forgeCosts = {1000, 2000, 4000, 8000, 16000};
  public static int[] forgeCaps = {30, 60, 100, 160, 255};
  public static int[] upgradeCosts = {2, 3, 4, 5, 6};
  public static int[] strengthenCosts = {2000, 5000, 10000, 20000, 40000};
  // Indexed by item id - 31; 1 while the merchant still has that item.
  public static int[] shopStock;
  public static byte[] equipIds = {0, 1, 2, 3, 4};

  public static int challengeMode;
  public static int retryCount;
  public static int modeOneClears;
  public static int modeTwoClears;
  public static int totalScore;
  public static int returnFlag;
  public static boolean allCleared;
  public static Sprite mainEntity;

  public static int bufferPos;

  public static void init()
  {
    reset();
  }

  // The state of a new game.
  public static void reset()
  {
    // A new game holds item 26 worn, which counts as a weapon because its id is 26 to 39, plus a
    // stack of 3 of item 0.
    items = new Item[] {new Item((byte) 26, 1), new Item((byte) 0, 3)};
    items[0].equipped = 1;
    selectedItem = 0;
    itemCount = items.length;
    money = 1000;
    moneySpent = 0;
    upgradeLevels = new int[] {1, 1};
    experience = new int[2];
    current = new int[2];
    maxMp = new int[2];
    maxHp = new int[2];
    // update recomputes index 0; index 1 (the companion) keeps these values.
    attack = new int[] {0, 10};
    defense = new int[] {0, 5};
    agility = new int[2];
    attributes = new int[13];
    hpBonus = mpBonus = attackBonus = speedBonus = defenseBonus = expBonus = bonusPercent = 0;
    // All 17 titles start locked.
    titleFlags = new int[17];
    for (int i = 0; i < titleFlags.length; i++)
    {
      titleFlags[i] = -1;
    }
    selectedTitle = 0;
    talentLevels = new int[6];
    talentPoints = 0;
    talentTotal = 0;
    questIds = new int[] {-1, -1};
    offeredTasks = new int[] {-1, -1, -1};
    stageProgress = new byte[6][2];
    // Stages 0 and 1 start open at difficulty 0 and stages 2 to 5 closed, so update gives maxMap =
    // 1.
    for (int i = 2; i < stageProgress.length; i++)
    {
      stageProgress[i][1] = -1;
    }
    smithyLevel = 1;
    magicLevel = 1;
    // Fifteen entries, for item ids 31 to 45, all in stock.
    shopStock = new int[15];
    for (int i = 0; i < shopStock.length; i++)
    {
      shopStock[i] = 1;
    }
    challengeMode = 0;
    retryCount = modeOneClears = modeTwoClears = totalScore = returnFlag = 0;
    // A new game caps the level at 30 again.
    GameTables.levelCapActivated = 0;
    allCleared = false;
    mainEntity = null;
    // update must run first, because current[0] copies the maxMp[0] it computes.
    update();
    current[0] = maxMp[0];
  }

  // Works out the player's stats from level, bonuses, talents and the equipped weapon.
  public static void update()
  {
    int level = upgradeLevels[0];
    // At level 1 with no bonuses and no talents this gives maxHp 120 and attack 15, before the
    // worn weapon's attack is added.
    maxHp[0] = 100 + level * 20 + hpBonus;
    maxMp[0] = 100 + mpBonus;
    attack[0] = 10 + level * 5 + attackBonus + talentLevels[0];
    defense[0] = level + defenseBonus + talentLevels[1];
    agility[0] = speedBonus + talentLevels[2];
    // Cleared first so that a spell no longer socketed does not keep its old level.
    for (int i = 0; i < attributes.length; i++)
    {
      attributes[i] = 0;
    }
    if (selectedItem >= 0)
    {
      Item weapon = items[selectedItem];
      attack[0] += weapon.attack;
      defense[0] += weapon.defense;
      agility[0] += weapon.agility;
      for (int i = 0; i < weapon.slotIds.length; i++)
      {
        // Only sockets holding a spell id are read; -1 (open) and -2 (closed) are skipped.
        // attributes[spell] takes the weapon's enchant level for that spell.
        if (weapon.slotIds[i] >= 0)
        {
          attributes[weapon.slotIds[i]] = weapon.ids[weapon.slotIds[i]];
        }
      }
    }
    maxMap = 0;
    // The loop runs to the end without stopping at a closed stage, so a later open stage still
    // sets maxMap.
    for (int i = 0; i < stageProgress.length; i++)
    {
      if (stageProgress[i][1] != -1)
      {
        maxMap = i;
      }
    }
  }

  // Lets the next world take the player afresh, at full health and 气力.
  public static void resetStats()
  {
    // The entity is cleared and the stats are recomputed before 气力 is refilled from the new
    // maxMp[0].
    mainEntity = null;
    update();
    current[0] = maxMp[0];
  }

  public static int expToNextLevel()
  {
    return upgradeLevels[0] * 100;
  }

  public static void levelUp(byte slot)
  {
    // Level 30 is the last until the cap is raised to 99, by the offer it brings up in play (state
    // 59) or by the mall's item 20; till then the experience is lost.
    if (upgradeLevels[slot] >= 30 && GameTables.levelCapActivated != 1 && GameTables.item20Active != 1)
    {
      if (GameCanvas.game.currentState == 41)
      {
        GameCanvas.game.newState = 59;
      }
    }
    else if (upgradeLevels[slot] < 99)
    {
      // Each level gained gives one talent point. At 99 nothing changes, but update still runs.
      upgradeLevels[slot]++;
      talentPoints++;
    }
    update();
  }

  // Stackable items join a held stack of the same id (at most 99); others take a new entry. A
  // weapon marked equipped is worn at once.
  public static void addItem(Item item)
  {
    // A matching stackable item merges and returns here, so it never reaches the equip step. The
    // count is clamped before the byte cast, so 60 + 60 stores 99.
    if (item.stackable == 1)
    {
      for (int i = 0; i < items.length; i++)
      {
        if (items[i].typeId == item.typeId)
        {
          items[i].count = (byte) Math.min(items[i].count + item.count, 99);
          return;
        }
      }
    }
    // Non-stacking items, and stackable ones with no match, go at the end.
    Item[] grown = new Item[items.length + 1];
    System.arraycopy(items, 0, grown, 0, items.length);
    grown[items.length] = item;
    items = grown;
    itemCount = items.length;
    if (item.equipped == 1)
    {
      // The previously worn entry is unmarked, and the new last index becomes the worn one.
      if (selectedItem >= 0)
      {
        items[selectedItem].equipped = 0;
      }
      selectedItem = (byte) (items.length - 1);
      update();
    }
  }

  public static void removeItem(int index, int n)
  {
    // The count is a byte. A weapon's count is 1, so removing 1 deletes the entry.
    items[index].count -= n;
    if (items[index].count > 0)
    {
      return;
    }
    Item[] shrunk = new Item[items.length - 1];
    System.arraycopy(items, 0, shrunk, 0, index);
    // Entries after index shift down by one.
    System.arraycopy(items, index + 1, shrunk, index, shrunk.length - index);
    items = shrunk;
    itemCount = items.length;
    // If the worn entry goes, nothing is worn and the stats drop its bonuses. Otherwise an index
    // past the removed slot moves down to follow its entry. For example, selectedItem 3 with index
    // 1 removed becomes 2.
    if (selectedItem == index)
    {
      selectedItem = -1;
      update();
    }
    else if (selectedItem > index)
    {
      selectedItem--;
    }
  }

  // The player hands over n of the item id.
  public static void giveItem(int id, int n)
  {
    // Only the first entry with that id is reduced. If the id is not held, nothing happens.
    for (int i = 0; i < items.length; i++)
    {
      if (items[i].typeId == id)
      {
        removeItem(i, n);
        return;
      }
    }
  }

  // n of the item have been used up.
  public static void useItem(Item item, byte n)
  {
    // The entry is found by typeId, so the first held entry of that id is reduced, which may be a
    // different instance from the one passed in.
    giveItem(item.typeId, n);
  }

  // 1 when no weapon other than the worn one is held.
  public static int inventoryStatus()
  {
    // Checks every held entry whose id is above 14 and that is not equipped.
    for (int i = 0; i < items.length; i++)
    {
      if (items[i].typeId > 14 && items[i].equipped == 0)
      {
        return 0;
      }
    }
    return 1;
  }

  /**
   * Reads four bytes big-endian from bufferPos and advances it by 4. The & 0xff stops negative
   * bytes from sign-extending, so FF FF FF FE reads as -2.
   */
  public static int readInt(byte[] data)
  {
    int value = 0;
    for (int i = 0; i < 4; i++)
    {
      value = value << 8 | data[bufferPos++] & 0xff;
    }
    return value;
  }

  public static void writeInt(byte[] data, int value)
  {
    // Writes the high byte first, matching readInt, so -1 is stored as four 0xFF bytes.
    for (int i = 24; i >= 0; i -= 8)
    {
      data[bufferPos++] = (byte) (value >> i);
    }
  }

  private static void writeInts(byte[] data, int[] values)
  {
    for (int i = 0; i < values.length; i++)
    {
      writeInt(data, values[i]);
    }
  }

  private static void readInts(byte[] data, int[] values)
  {
    for (int i = 0; i < values.length; i++)
    {
      values[i] = readInt(data);
    }
  }

  public static void save()
  {
    // The fixed part written below comes to 187 ints and each item to 24 (7 fields + 4 sockets +
    // 13 levels), so this size leaves room to spare.
    byte[] data = new byte[4 * (400 + 30 * items.length)];
    bufferPos = 0;
    // The write order here is the format: load reads the same fields in the same order.
    // items.length at [22] lets load size the item array before reading the items.
    writeInts(data, new int[] {money, moneySpent, selectedItem, hpBonus, mpBonus, attackBonus, speedBonus,
        defenseBonus, expBonus, bonusPercent, selectedTitle, talentPoints, talentTotal, smithyLevel, magicLevel,
        challengeMode, retryCount, modeOneClears, modeTwoClears, totalScore, returnFlag,
        allCleared ? 1 : 0, items.length, GameTables.levelCapActivated});
    writeInts(data, upgradeLevels);
    writeInts(data, experience);
    writeInts(data, current);
    // maxHp, maxMp, agility and attributes are not written; load rebuilds them with update.
    writeInts(data, attack);
    writeInts(data, defense);
    writeInts(data, titleFlags);
    writeInts(data, talentLevels);
    writeInts(data, questIds);
    writeInts(data, offeredTasks);
    writeInts(data, shopStock);
    for (int i = 0; i < stageProgress.length; i++)
    {
      writeInt(data, stageProgress[i][0]);
      writeInt(data, stageProgress[i][1]);
    }
    for (int i = 0; i < items.length; i++)
    {
      Item item = items[i];
      writeInts(data, new int[] {item.typeId, item.count, item.level, item.equipped, item.attack, item.defense,
          item.agility});
      writeInts(data, item.slotIds);
      writeInts(data, item.ids);
    }
    for (int i = 0; i < ItemTable.entries.length; i++)
    {
      writeInt(data, ItemTable.entries[i].status);
      writeInt(data, ItemTable.entries[i].killTarget == null ? 0 : ItemTable.entries[i].killTarget[2]);
    }
    writeInts(data, ItemTable.unlocked);
    // Only the bytes actually written are stored.
    byte[] record = new byte[bufferPos];
    System.arraycopy(data, 0, record, 0, bufferPos);
    new SaveRecord("MainActor").write(1, record);
  }

  public static void load()
  {
    byte[] data = new SaveRecord("MainActor").read(1);
    // With no saved record, the current state is left untouched.
    if (data == null)
    {
      return;
    }
    // Both resets come first because readInts fills arrays in place and their lengths decide how
    // many ints are read. Fields that are not saved keep their new-game values.
    reset();
    ItemTable.reset();
    bufferPos = 0;
    int[] values = new int[24];
    readInts(data, values);
    money = values[0];
    moneySpent = values[1];
    // A stored -1 reads back as -1, so "no weapon worn" survives the round trip.
    selectedItem = (byte) values[2];
    hpBonus = values[3];
    mpBonus = values[4];
    attackBonus = values[5];
    speedBonus = values[6];
    defenseBonus = values[7];
    expBonus = values[8];
    bonusPercent = values[9];
    selectedTitle = values[10];
    talentPoints = values[11];
    talentTotal = values[12];
    smithyLevel = values[13];
    magicLevel = values[14];
    challengeMode = values[15];
    retryCount = values[16];
    modeOneClears = values[17];
    modeTwoClears = values[18];
    totalScore = values[19];
    returnFlag = values[20];
    allCleared = values[21] == 1;
    items = new Item[values[22]];
    GameTables.levelCapActivated = values[23];
    itemCount = items.length;
    readInts(data, upgradeLevels);
    readInts(data, experience);
    readInts(data, current);
    readInts(data, attack);
    readInts(data, defense);
    readInts(data, titleFlags);
    readInts(data, talentLevels);
    readInts(data, questIds);
    readInts(data, offeredTasks);
    readInts(data, shopStock);
    for (int i = 0; i < stageProgress.length; i++)
    {
      stageProgress[i][0] = (byte) readInt(data);
      stageProgress[i][1] = (byte) readInt(data);
    }
    for (int i = 0; i < items.length; i++)
    {
      // Arguments are evaluated left to right, so the type id is read before the count. The
      // constructor derives stackable and category from the id; the saved stats and sockets then
      // overwrite its defaults.
      Item item = items[i] = new Item((byte) readInt(data), readInt(data));
      item.level = readInt(data);
      item.equipped = readInt(data);
      item.attack = readInt(data);
      item.defense = readInt(data);
      item.agility = readInt(data);
      readInts(data, item.slotIds);
      readInts(data, item.ids);
    }
    for (int i = 0; i < ItemTable.entries.length; i++)
    {
      ItemTable.entries[i].status = readInt(data);
      int kills = readInt(data);
      // The 0 written for quests without a kill target is read and discarded.
      if (ItemTable.entries[i].killTarget != null)
      {
        ItemTable.entries[i].killTarget[2] = kills;
      }
    }
    readInts(data, ItemTable.unlocked);
    // Recomputes the derived stats from the loaded level, bonuses and worn weapon. current keeps
    // its loaded value.
    update();
  }
}
