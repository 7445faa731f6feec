/**
 * One event or path node of a level. A unit holds its event as Sprite.trail; World.markers holds
 * the level's markers, which are also the nodes of a walked path (x, y, next). type is the event
 * that BattleMenu.applyEvent runs (-1 none), condition the trigger matchesTypeFlag tests, status
 * 1 while armed.
 */
public final class EntityRef
{
  public int id;
  public int x;
  public int y;
  public short next;
  public int type;
  public int condition;
  public int status;
  public int index;
  public int mode;
  public int value;
  public short target;
  public int[] values;
  public int[] targets;
  
  public EntityRef()
  {
    id = -1;
    next = -1;
    type = -1;
    index = -1;
  }
  
  /**
   * Reads the event fields from words[from ..]: type, condition, value, target, then optional
   * index and mode, then value/target pairs for the events that act on several units.
   */
  final void read(String[] words, int from)
  {
    type = Integer.parseInt(words[from]);
    condition = Integer.parseInt(words[from + 1]);
    value = Integer.parseInt(words[from + 2]);
    target = (short) Integer.parseInt(words[from + 3]);
    status = 1;
    if (words.length > from + 5)
    {
      index = Integer.parseInt(words[from + 4]);
      mode = Integer.parseInt(words[from + 5]);
    }
    int pairs = (words.length - from - 6) / 2;
    if (pairs > 0)
    {
      values = new int[pairs];
      targets = new int[pairs];
      for (int i = 0; i < pairs; i++)
      {
        values[i] = Integer.parseInt(words[from + 6 + (i << 1)]);
        targets[i] = Integer.parseInt(words[from + 7 + (i << 1)]);
      }
    }
  }
}
