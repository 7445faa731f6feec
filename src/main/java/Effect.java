/**
 * A destroyed level object, queued in BattleMenu.eventQueue so that the object stays gone when
 * its level is loaded again: its type, its spawn column and row, and the level it was in.
 */
public final class Effect
{
  public int type;
  public int col;
  public int row;
  public int level;
  
  public Effect(BattleMenu owner, short type, int col, int row, short level)
  {
    this.type = type;
    this.col = col;
    this.row = row;
    this.level = level;
  }
}
