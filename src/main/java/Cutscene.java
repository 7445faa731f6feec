import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The area map view (screen 56): the map image of an area under its name, seen through the
 * 240 x 320 screen at (x, y). GameCanvas pans x and y by direction each frame; paint keeps the
 * view on the map.
 */
public final class Cutscene
{
  public int x;
  public int y;
  public int direction;
  private int imageId;
  private String name;
  
  /** The view starts at the map's top-left corner and pans right. */
  public Cutscene(int mapId, byte level)
  {
    imageId = ImageBank.load("map" + mapId);
    name = Strings.areaNames[mapId];
    direction = 6;
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    Image map = ImageBank.images[imageId];
    if (map != null)
    {
      x = Math.max(0, Math.min(x, map.getWidth() - 240));
      y = Math.max(0, Math.min(y, map.getHeight() - 320));
      g.drawImage(map, -x, -y, Graphics.TOP | Graphics.LEFT);
    }
    RandomUtil.drawOutlinedText(g, name, 120, 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
  }
}
