import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The modal message: show queues a text, paint draws the front one in a panel centred on the
 * position, and hide (a key press, in GameCanvas.keyPressed) closes it so the next queued one
 * shows.
 */
public final class MessageBox
{
  private static Vector queue = new Vector();
  private static WrappedText layout;
  private static int centerX = 120;
  private static int centerY = 160;
  
  public static void setPosition(int x, int y)
  {
    centerX = x;
    centerY = y;
  }
  
  public static void show(String text)
  {
    queue.addElement(text);
  }
  
  /** An achievement message (kind 1, achievement id); it is shown like any other. */
  public static void show(String text, byte kind, short id)
  {
    show(text);
  }
  
  public static boolean isShowing()
  {
    return !queue.isEmpty();
  }
  
  public static void hide()
  {
    if (!queue.isEmpty())
    {
      queue.removeElementAt(0);
      layout = null;
    }
  }
  
  public static void paint(Graphics g, int panelImageId, int textColor)
  {
    if (queue.isEmpty())
    {
      return;
    }
    if (layout == null)
    {
      layout = new WrappedText();
      layout.setFont(GameCanvas.font);
      layout.setSize(180, 200);
      layout.setText((String) queue.elementAt(0));
    }
    layout.setDefaultColor(textColor);
    int h = layout.getTextHeight() + 20;
    g.setClip(0, 0, 240, 320);
    RandomUtil.drawPanel(g, panelImageId, centerX - 100, centerY - (h >> 1), 200, h, 0x1f1f29);
    layout.draw(g, centerX - 90, centerY - (h >> 1) + 10);
  }
}
