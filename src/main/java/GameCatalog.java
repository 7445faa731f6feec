import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The hall's game list, read from /soco.bin: entry N has the keys 游戏_名称_N (title),
 * 游戏_简介_N (description), 游戏_地址_N (download address) and, when it has a preview,
 * 游戏_图片_N (image resource). 大厅_地址 is the hall's own address.
 */
final class GameCatalog
{
  private MIDlet midlet;
  private int count;
  
  GameCatalog(GameHall hall, MIDlet app)
  {
    midlet = app;
    // Entries run from 0 up to the first missing title.
    while (GameHall.findValue("游戏_名称_" + count) != "") {
      count++;
    }
  }
  
  public final int getCount()
  {
    return count;
  }
  
  public final String getTitle(int i)
  {
    return GameHall.findValue("游戏_名称_" + i);
  }
  
  public final String getDescription(int i)
  {
    return GameHall.findValue("游戏_简介_" + i);
  }
  
  /**
   * Null when the entry names no image or the image does not load.
   */
  public static Image getImage(int i)
  {
    String name = GameHall.findValue("游戏_图片_" + i);
    if (name == "") {
      return null;
    }
    try
    {
      return Image.createImage(name);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public final void download(int i)
  {
    open(GameHall.findValue("游戏_地址_" + i));
  }
  
  public final void connect()
  {
    open(GameHall.findValue("大厅_地址"));
  }
  
  private void open(String address)
  {
    try
    {
      midlet.platformRequest(address);
    }
    catch (ConnectionNotFoundException e) {}
  }
}
