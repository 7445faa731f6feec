import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list cursor: the rows of the current list, the selected row (index) and the first
 * visible one (scroll), with the list's measures as setArea gives them.
 */
public final class Cursor
{
  public int index;
  public int scroll;
  public int itemCount;
  public int visibleRows;
  public int width;
  public int rowWidth;
  public int rowHeight;
  public int rowGap;
  public int topPadding;
  public int columns;
  public int[] fonts;
  public CursorRow[] rows = new CursorRow[8];
  private static int marquee;
  
  /** Starts a new, empty list: height pixels of rows rowHeight high and rowGap apart. */
  public final void setArea(int width, int height, Font font, int rowWidth, int rowHeight, int rowGap, int[] fonts)
  {
    this.width = width;
    this.rowWidth = rowWidth;
    this.rowHeight = rowHeight;
    this.rowGap = rowGap;
    this.fonts = fonts;
    visibleRows = Math.max(1, height / (rowHeight + rowGap));
    topPadding = rowHeight - font.getHeight() >> 1;
    itemCount = 0;
    reset();
  }
  
  /** Adds a row with this id; the labels are copied, so the caller may reuse its array. */
  public final void setLabels(int id, String[] labels)
  {
    if (itemCount == rows.length)
    {
      CursorRow[] grown = new CursorRow[rows.length << 1];
      System.arraycopy(rows, 0, grown, 0, rows.length);
      rows = grown;
    }
    rows[itemCount++] = new CursorRow(id, labels);
  }
  
  /** Action 2 selects the row above, 8 the row below; the view follows the selection. */
  public final void move(int action)
  {
    if (action == 2)
    {
      refresh(index - 1);
    }
    else if (action == 8)
    {
      refresh(index + 1);
    }
  }
  
  /** Selects row i, held to the list, and scrolls so that it is visible. */
  public final void refresh(int i)
  {
    index = Math.max(0, Math.min(i, itemCount - 1));
    if (index < scroll)
    {
      scroll = index;
    }
    else if (index >= scroll + visibleRows)
    {
      scroll = index - visibleRows + 1;
    }
    scroll = Math.max(0, Math.min(scroll, itemCount - visibleRows));
  }
  
  public final void reset()
  {
    index = 0;
    scroll = 0;
  }
  
  /**
   * Draws a row label in a cell width x height placed by the anchor. A selected label wider than
   * the cell scrolls through it.
   */
  public static void drawItem(Graphics g, String label, int x, int y, int width, int height, int anchor, boolean selected)
  {
    int left = x;
    if ((anchor & Graphics.HCENTER) != 0)
    {
      left = x - (width >> 1);
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      left = x - width;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(left, y, width, height);
    int textWidth = g.getFont().stringWidth(label);
    if (selected && textWidth > width)
    {
      marquee = (marquee + 2) % (textWidth + width);
      g.drawString(label, left + width - marquee, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      g.drawString(label, x, y, anchor);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
}
