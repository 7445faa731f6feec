import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The level being played: its tile map, its units (sprites, with the spare slots that shots
 * and effects use after them), its markers, the camera and the 20 floating-effect slots. A level
 * is read from /levels/<name>.txt by loadMap, then built by enterStage and one loadStage call per
 * loading step: step 0 lays out the tiles, step k places the units of stage k.
 */
public final class World
{
  public Sprite[] sprites;
  public int spriteCount;
  public int spriteBase;
  public int playerIndex;
  public int allyIndex;
  public CameraView camera;
  public SaveManager spriteData;
  public EffectSlot[] effects;
  public EntityRef[] markers;
  public int markerCount;
  public int columns;
  public int mapHeight;
  public int tileSize;
  public int tileHeight;
  public int scaleX;
  public int scaleY;
  public int stageCount;
  public int total;
  public int frameTick;
  public int selectedIndex;
  public int[] spriteOffsets;
  /** The cell drawn at each tile, row by row. */
  public byte[] mapData;
  /** The attribute of each cell; 1 and 8 block movement. */
  public byte[] tileData;
  /** The attribute of each tile, taken from its cell. */
  public byte[] layerData;
  private int tilesetImage;
  private String[] lines;
  private int firstStage;
  
  public World()
  {
    camera = new CameraView(this);
    spriteData = new SaveManager();
    effects = new EffectSlot[20];
    for (int i = 0; i < 20; i++)
    {
      effects[i] = new EffectSlot(this);
    }
    tilesetImage = -1;
  }
  
  /**
   * Reads the level file and its header, counts its stages and loads the animation data of every
   * unit type, since units come from the level, from waves and from attacks.
   */
  public final void loadMap(String name)
  {
    lines = readLines("/levels/" + name + ".txt");
    stageCount = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String[] words = words(lines[i]);
      if (words[0].equals("map"))
      {
        int[] n = numbers(words);
        columns = n[1];
        mapHeight = n[2];
        tileSize = n[3];
        tileHeight = tileSize;
        scaleX = 0;
        while (1 << scaleX < tileSize)
        {
          scaleX++;
        }
        scaleY = scaleX;
        if (tilesetImage != -1)
        {
          ImageBank.release(tilesetImage);
        }
        tilesetImage = ImageBank.load(words[4]);
        ImageBank.loadEntry(tilesetImage);
        BattleMenu.timeLimit = (short) n[5];
      }
      else if (words[0].equals("stage"))
      {
        stageCount++;
      }
    }
    // The loading bar runs over the stage steps and the five steps after them.
    total = stageCount + 5;
    // Every type from 0 to 417, the highest one the code makes (a pickup shot).
    short[] types = new short[418];
    for (int i = 0; i < types.length; i++)
    {
      types[i] = (short) i;
    }
    spriteData.release();
    spriteData.load(types.length, types);
  }
  
  /**
   * Starts filling the level from stage stage; clear empties the units, markers and effects
   * first and sizes the unit array for every unit of the level plus the spare slots.
   */
  public final void enterStage(int stage, boolean clear)
  {
    firstStage = stage;
    if (clear)
    {
      int units = 0;
      int markerLines = 0;
      for (int i = 0; i < lines.length; i++)
      {
        String[] words = words(lines[i]);
        if (words[0].equals("unit") || words[0].equals("zone"))
        {
          units++;
        }
        else if (words[0].equals("marker"))
        {
          markerLines++;
        }
      }
      sprites = new Sprite[units + GameTables.spriteSlots];
      spriteCount = 0;
      playerIndex = 0;
      allyIndex = 0;
      markers = new EntityRef[markerLines];
      markerCount = 0;
      for (int i = 0; i < 20; i++)
      {
        effects[i].active = 0;
        effects[i].life = 0;
      }
    }
  }
  
  /**
   * Step 0 lays out the tiles and the markers; step k places the units of stage firstStage + k,
   * the k-th stage line of the file. The last step also fills the spare slots, which spriteBase
   * points at, and puts the player on the entry marker BattleMenu.entryMarkerId when there is one.
   */
  public final void loadStage(int step)
  {
    int stage = 0;
    int row = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String[] words = words(lines[i]);
      // A row's digits are cells, not one number.
      int[] n = words[0].equals("row") ? null : numbers(words);
      if (words[0].equals("stage"))
      {
        stage++;
      }
      else if (step == 0 && words[0].equals("cells"))
      {
        tileData = new byte[n.length - 1];
        for (int c = 1; c < n.length; c++)
        {
          tileData[c - 1] = (byte) n[c];
        }
      }
      else if (step == 0 && words[0].equals("row"))
      {
        if (row == 0)
        {
          mapData = new byte[columns * mapHeight];
        }
        for (int c = 0; c < columns; c++)
        {
          mapData[row * columns + c] = (byte) (words[1].charAt(c) - '0');
        }
        row++;
      }
      else if (step == 0 && words[0].equals("marker"))
      {
        // marker <id> <x> <y> <next> [event]
        EntityRef marker = new EntityRef();
        marker.id = n[1];
        marker.x = n[2];
        marker.y = n[3];
        marker.next = (short) n[4];
        if (words.length > 5)
        {
          marker.read(words, 5);
        }
        markers[markerCount++] = marker;
      }
      else if (step > 0 && stage == firstStage + step && (words[0].equals("unit") || words[0].equals("zone")))
      {
        place(words, n);
      }
    }
    if (step == 0)
    {
      layerData = new byte[mapData.length];
      for (int i = 0; i < mapData.length; i++)
      {
        layerData[i] = tileData[mapData[i]];
      }
    }
    if (step == stageCount)
    {
      spriteBase = spriteCount;
      for (int i = spriteBase; i < sprites.length; i++)
      {
        sprites[i] = new Sprite((short) -1);
        sprites[i].bindSpriteData(spriteData);
      }
      for (int i = markerCount - 1; i >= 0; i--)
      {
        if (markers[i].id == BattleMenu.entryMarkerId && BattleMenu.entryMarkerId >= 0)
        {
          sprites[playerIndex].spawnX = markers[i].x;
          sprites[playerIndex].spawnY = markers[i].y;
          sprites[playerIndex].reset();
        }
      }
    }
  }
  
  /**
   * unit <type> <id> <x> <y> <direction> <state> <path> <clear> <respawn> [event]; clear 1 marks a
   * unit that must be beaten to clear a boss level (neededForClear); respawn (cooldown) lets a fallen
   * unit with clear 1 come back at its origin (originX, originY): after that many frames with the
   * origin off screen, once, or -2 every time.
   * zone <id> <x> <y> <width> <height> [event]: a trigger area (type 1, kind 10) of that size.
   * The player keeps its unit (PlayerData.mainEntity) from level to level.
   */
  private void place(String[] words, int[] n)
  {
    boolean zone = words[0].equals("zone");
    short type = (short) (zone ? 1 : n[1]);
    int at = zone ? 1 : 2;
    Sprite unit = type == 0 && PlayerData.mainEntity != null ? PlayerData.mainEntity : new Sprite(type);
    unit.itemId = (short) n[at];
    unit.spawnX = n[at + 1];
    unit.spawnY = n[at + 2];
    if (zone)
    {
      unit.kind = 10;
      unit.boundsBox[2] = n[4];
      unit.boundsBox[3] = n[5];
      unit.defaultState = 1;
    }
    else
    {
      unit.startDirection = (byte) n[5];
      unit.defaultState = (byte) n[6];
      unit.firstWaypoint = (short) n[7];
      unit.neededForClear = n[8];
      unit.cooldown = n[9];
    }
    if (words.length > (zone ? 6 : 10))
    {
      unit.event.read(words, zone ? 6 : 10);
    }
    unit.bindSpriteData(spriteData);
    unit.originX = unit.spawnX;
    unit.originY = unit.spawnY;
    if (type == 0)
    {
      playerIndex = spriteCount;
    }
    else if (type == 98)
    {
      allyIndex = spriteCount;
    }
    sprites[spriteCount++] = unit;
  }
  
  /**
   * The attribute of the tile under pixel x, y; 0 outside the map.
   */
  public final int tileAt(int x, int y)
  {
    if (x < 0 || y < 0 || x >> scaleX >= columns || y >> scaleY >= mapHeight)
    {
      return 0;
    }
    return layerData[(y >> scaleY) * columns + (x >> scaleX)];
  }
  
  private boolean blocked(int left, int top, int right, int bottom)
  {
    for (int y = top; y <= bottom + tileHeight - 1; y += tileHeight)
    {
      for (int x = left; x <= right + tileSize - 1; x += tileSize)
      {
        int a = tileAt(Math.min(x, right), Math.min(y, bottom));
        if (a == 1 || a == 8)
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * How far, up to distance, the box can move in direction (0 up, 1 right, 2 down, 3 left)
   * before its leading edge enters a tile of attribute 1 or 8. A unit with no box is not
   * stopped.
   */
  public final int computeStep(int[] box, int direction, int distance, byte speed)
  {
    if (box == null)
    {
      return distance;
    }
    int right = box[0] + box[2] - 1;
    int bottom = box[1] + box[3] - 1;
    int step = 0;
    while (step < distance)
    {
      int next = step + 1;
      if (direction == 0 ? blocked(box[0], box[1] - next, right, box[1] - next)
          : direction == 1 ? blocked(right + next, box[1], right + next, bottom)
          : direction == 2 ? blocked(box[0], bottom + next, right, bottom + next)
          : blocked(box[0] - next, box[1], box[0] - next, bottom))
      {
        break;
      }
      step = next;
    }
    return step;
  }
  
  /**
   * Draws the tiles in view: the map's pixel cameraX, cameraY at the screen's left edge and at
   * top, cell n of the tileset strip for a tile of cell n.
   */
  public final void drawMap(Graphics graphics, int top, int cameraX, int cameraY)
  {
    int firstColumn = Math.max(0, cameraX >> scaleX);
    int lastColumn = Math.min(columns - 1, cameraX + 239 >> scaleX);
    int firstRow = Math.max(0, cameraY >> scaleY);
    int lastRow = Math.min(mapHeight - 1, cameraY + CameraView.mapViewHeight - 1 >> scaleY);
    for (int r = firstRow; r <= lastRow; r++)
    {
      for (int c = firstColumn; c <= lastColumn; c++)
      {
        int x = (c << scaleX) - cameraX;
        int y = top + (r << scaleY) - cameraY;
        graphics.setClip(x, y, tileSize, tileHeight);
        graphics.drawImage(ImageBank.images[tilesetImage], x - mapData[r * columns + c] * tileSize, y, Graphics.LEFT | Graphics.TOP);
      }
    }
    graphics.setClip(0, 0, 240, 320);
  }
  
  public final void dispose()
  {
    spriteData.release();
    ImageBank.release(tilesetImage);
    tilesetImage = -1;
    sprites = null;
    markers = null;
    mapData = null;
    tileData = null;
    layerData = null;
    lines = null;
  }
  
  /**
   * 2 for the enemy types (6 to 35 and 272 to 294), 0 for the player, 1 for the rest.
   */
  public static int typeGroup(short type)
  {
    if (type >= 6 && type <= 35 || type >= 272 && type <= 294)
    {
      return 2;
    }
    return type == 0 ? 0 : 1;
  }
  
  /**
   * The lines of a UTF-8 text resource, without blank lines and # comments.
   */
  static String[] readLines(String path)
  {
    Vector found = new Vector();
    try
    {
      InputStream in = World.class.getResourceAsStream(path);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      do
      {
        c = reader.read();
        if (c == '\n' || c == -1)
        {
          String text = line.toString().trim();
          if (text.length() > 0 && text.charAt(0) != '#')
          {
            found.addElement(text);
          }
          line.setLength(0);
        }
        else if (c != '\r')
        {
          line.append((char) c);
        }
      }
      while (c != -1);
      reader.close();
    }
    catch (IOException e)
    {
      System.out.println("World.readLines:" + path);
    }
    String[] result = new String[found.size()];
    found.copyInto(result);
    return result;
  }
  
  /**
   * The space-separated words of a line.
   */
  static String[] words(String line)
  {
    Vector found = new Vector();
    int start = 0;
    while (start < line.length())
    {
      int end = line.indexOf(' ', start);
      if (end == -1)
      {
        end = line.length();
      }
      if (end > start)
      {
        found.addElement(line.substring(start, end));
      }
      start = end + 1;
    }
    String[] result = new String[found.size()];
    found.copyInto(result);
    return result;
  }
  
  /**
   * The words as numbers, 0 for a word that is not one (such as the line's keyword).
   */
  static int[] numbers(String[] words)
  {
    int[] result = new int[words.length];
    for (int i = 0; i < words.length; i++)
    {
      char first = words[i].charAt(0);
      if (first == '-' || first >= '0' && first <= '9')
      {
        result[i] = Integer.parseInt(words[i]);
      }
    }
    return result;
  }
}
