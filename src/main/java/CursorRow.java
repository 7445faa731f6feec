/**
 * One row of a Cursor list: the id it was added with and its label texts.
 */
public final class CursorRow
{
  public int id;
  public String[] labels;
  
  public CursorRow(int id, String[] labels)
  {
    this.id = id;
    this.labels = new String[labels.length];
    System.arraycopy(labels, 0, this.labels, 0, labels.length);
  }
}
