import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * The image table. Each name gets its own slot the first time load(name) sees it, and keeps it:
 * load returns the slot and marks the image as wanted, loadAll and loadEntry read wanted images
 * from /img/<name>.png (an image with no file stays null), release drops one image and
 * releaseAll drops them all.
 */
public final class ImageBank
{
  public static Image[] images = new Image[256];
  private static String[] names = new String[256];
  private static boolean[] wanted = new boolean[256];
  /** The number of names known: slots 0 .. loadListLength - 1. */
  public static int loadListLength;
  
  public static int load(String name)
  {
    int id = 0;
    while (id < loadListLength && !names[id].equals(name))
    {
      id++;
    }
    if (id == loadListLength)
    {
      names[loadListLength++] = name;
    }
    wanted[id] = true;
    return id;
  }
  
  public static void loadEntry(int id)
  {
    if (id < 0 || id >= loadListLength || !wanted[id] || images[id] != null)
    {
      return;
    }
    try
    {
      images[id] = Image.createImage("/img/" + names[id] + ".png");
    }
    catch (IOException e)
    {
      images[id] = null;
    }
  }
  
  public static void loadAll()
  {
    for (int i = 0; i < loadListLength; i++)
    {
      loadEntry(i);
    }
  }
  
  public static void release(int id)
  {
    if (id < 0 || id >= loadListLength)
    {
      return;
    }
    images[id] = null;
    wanted[id] = false;
  }
  
  public static void releaseAll()
  {
    for (int i = 0; i < loadListLength; i++)
    {
      release(i);
    }
  }
  
  public static void collect()
  {
    System.gc();
  }
}
