/**
 * One inventory entry: an item id with its count and, for weapons, the forge level, the three
 * weapon stats and the enchant sockets.
 */
public final class Item
{
  public byte typeId;
  public byte count;
  public byte category;
  public int stackable;
  public int level;
  public int equipped;
  public int attack;
  public int defense;
  public int agility;
  // [0] takes a 无双 spell (9 to 12), [1] to [3] the spells 0 to 8; -1 is open, -2 closed.
  public int[] slotIds;
  // The enchant level of each spell id, 0 when not enchanted.
  public int[] ids;

  public Item(byte typeId, int count)
  {
    this.typeId = typeId;
    this.count = (byte) count;
    slotIds = new int[] {-2, -2, -2, -2};
    ids = new int[13];
    if (typeId >= 0 && typeId < GameTables.itemStats.length)
    {
      category = (byte) GameTables.itemStats[typeId][1];
    }
    if (typeId >= 26 && typeId <= 39)
    {
      // Weapons start with the 无双 socket open and take their stats from the item table.
      slotIds[0] = -1;
      attack = GameTables.itemStats[typeId][3];
      defense = GameTables.itemStats[typeId][4];
      agility = GameTables.itemStats[typeId][5];
    }
    else
    {
      stackable = 1;
    }
  }
}
