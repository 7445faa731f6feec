import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The animation data of a set of sprite types, read from /anim.txt: for each type its shape,
 * and for each shape the image strip, the frame count and speed of every animation, the body box
 * (box 50) and the attack box (box 51) of the attacking animations. Boxes are offsets from the
 * unit's position, its bottom centre.
 */
public final class SaveManager
{
  private short[] types;
  private int[] shapes;
  private String[] names;
  private int[] images;
  private Vector ranges;
  private int[] cellWidths;
  private int[] cellHeights;
  private int[][] frames;
  private int[][] ticks;
  private boolean[][] hits;
  private int[][] boxes;
  
  public SaveManager()
  {
  }
  
  /**
   * Keeps the data of the first count entries of typeIds and loads the image strips of their
   * shapes. A type that no type line names is left out.
   */
  public final void load(int count, short[] typeIds)
  {
    String[] lines = World.readLines("/anim.txt");
    int shapeCount = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String[] words = World.words(lines[i]);
      if (words[0].equals("shape"))
      {
        shapeCount = Math.max(shapeCount, Integer.parseInt(words[1]) + 1);
      }
    }
    names = new String[shapeCount];
    ranges = new Vector();
    cellWidths = new int[shapeCount];
    cellHeights = new int[shapeCount];
    frames = new int[shapeCount][];
    ticks = new int[shapeCount][];
    hits = new boolean[shapeCount][];
    boxes = new int[shapeCount][8];
    short[] found = new short[count];
    int[] foundShapes = new int[count];
    int foundCount = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String[] words = World.words(lines[i]);
      int[] n = World.numbers(words);
      if (words[0].equals("shape"))
      {
        int s = n[1];
        names[s] = words[2];
        cellWidths[s] = n[3];
        cellHeights[s] = n[4];
        frames[s] = new int[n[5]];
        ticks[s] = new int[n[5]];
        hits[s] = new boolean[n[5]];
        for (int a = 0; a < n[5]; a++)
        {
          frames[s][a] = n[6];
          ticks[s][a] = n[7];
        }
        System.arraycopy(n, 8, boxes[s], 0, 4);
      }
      else if (words[0].equals("hit"))
      {
        System.arraycopy(n, 2, boxes[n[1]], 4, 4);
        for (int a = n[6]; a <= n[7]; a++)
        {
          hits[n[1]][a] = true;
        }
      }
      else if (words[0].equals("anim"))
      {
        frames[n[1]][n[2]] = n[3];
        ticks[n[1]][n[2]] = n[4];
      }
      else if (words[0].equals("type"))
      {
        // type <shape> <first type> <last type>
        ranges.addElement(n);
        for (int t = 0; t < count; t++)
        {
          if (typeIds[t] >= n[2] && typeIds[t] <= n[3])
          {
            found[foundCount] = typeIds[t];
            foundShapes[foundCount++] = n[1];
          }
        }
      }
    }
    types = new short[foundCount];
    shapes = new int[foundCount];
    System.arraycopy(found, 0, types, 0, foundCount);
    System.arraycopy(foundShapes, 0, shapes, 0, foundCount);
    images = new int[shapeCount];
    for (int s = 0; s < shapeCount; s++)
    {
      images[s] = -1;
    }
    for (int t = 0; t < foundCount; t++)
    {
      if (images[shapes[t]] == -1)
      {
        images[shapes[t]] = ImageBank.load(names[shapes[t]]);
        ImageBank.loadEntry(images[shapes[t]]);
      }
    }
  }
  
  /**
   * Keeps the data of one more type, loading its shape's image if needed.
   */
  public final void add(short type)
  {
    if (indexOfType(type) != -1)
    {
      return;
    }
    for (int r = ranges.size() - 1; r >= 0; r--)
    {
      int[] n = (int[]) ranges.elementAt(r);
      if (type >= n[2] && type <= n[3])
      {
        short[] moreTypes = new short[types.length + 1];
        int[] moreShapes = new int[types.length + 1];
        System.arraycopy(types, 0, moreTypes, 0, types.length);
        System.arraycopy(shapes, 0, moreShapes, 0, types.length);
        moreTypes[types.length] = type;
        moreShapes[types.length] = n[1];
        types = moreTypes;
        shapes = moreShapes;
        if (images[n[1]] == -1)
        {
          images[n[1]] = ImageBank.load(names[n[1]]);
          ImageBank.loadEntry(images[n[1]]);
        }
      }
    }
  }
  
  /**
   * Drops a type; the other types keep their indexes.
   */
  public final void remove(short type)
  {
    int i = indexOfType(type);
    if (i != -1)
    {
      types[i] = -1;
    }
  }
  
  public final void release()
  {
    for (int s = 0; images != null && s < images.length; s++)
    {
      if (images[s] != -1)
      {
        ImageBank.release(images[s]);
      }
    }
    types = null;
    shapes = null;
    names = null;
    ranges = null;
    images = null;
    frames = null;
    ticks = null;
    hits = null;
    boxes = null;
  }
  
  public final int indexOfType(short type)
  {
    for (int i = types.length - 1; i >= 0; i--)
    {
      if (types[i] == type)
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Animations are numbered the same in every shape, so the index is the animation id.
   */
  public final int indexOfAnimation(int typeIndex, int animation)
  {
    return animation < frames[shapes[typeIndex]].length ? animation : -1;
  }
  
  public final int countFrames(int typeIndex, int animIndex)
  {
    return frames[shapes[typeIndex]][animIndex];
  }
  
  /**
   * The frame shown at tick, the animation repeating.
   */
  public final short frameAt(int typeIndex, int animIndex, short tick)
  {
    int s = shapes[typeIndex];
    return (short) (tick / ticks[s][animIndex] % frames[s][animIndex]);
  }
  
  /**
   * Box 50 (the body) is in every frame, box 51 in the frames of attacking animations; -1 means
   * the frame has no such box.
   */
  public final int findBox(int typeIndex, int animIndex, short frame, int boxType)
  {
    if (boxType == 50)
    {
      return 0;
    }
    return boxType == 51 && hits[shapes[typeIndex]][animIndex] ? 1 : -1;
  }
  
  public final int boxX(int typeIndex, int animIndex, short frame, int box)
  {
    return boxes[shapes[typeIndex]][box << 2];
  }
  
  public final int boxY(int typeIndex, int animIndex, short frame, int box)
  {
    return boxes[shapes[typeIndex]][(box << 2) + 1];
  }
  
  public final int boxWidth(int typeIndex, int animIndex, short frame, int box)
  {
    return boxes[shapes[typeIndex]][(box << 2) + 2];
  }
  
  public final int boxHeight(int typeIndex, int animIndex, short frame, int box)
  {
    return boxes[shapes[typeIndex]][(box << 2) + 3];
  }
  
  /**
   * Draws cell frame of the shape's image strip with its bottom centre at x, y.
   */
  public final void drawFrame(Graphics graphics, int x, int y, int typeIndex, int animIndex, short frame)
  {
    int s = shapes[typeIndex];
    int left = x - (cellWidths[s] >> 1);
    int top = y - cellHeights[s];
    graphics.setClip(left, top, cellWidths[s], cellHeights[s]);
    graphics.drawImage(ImageBank.images[images[s]], left - frame * cellWidths[s], top, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(0, 0, 240, 320);
  }
}
