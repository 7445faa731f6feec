/**
 * Keeps a view corner over the map, sized as columns and mapHeight shifted by scaleX and scaleY.
 * update sets the limits the other methods reuse: it follows the player's sprite, sets each axis's
 * limits to 0 through the map's excess over the view, or to one centred value for a smaller map,
 * and puts the corner 120 left of and 160 above the sprite, clamped; 20 columns at scaleX 4 give
 * 320 pixels, maxX 80, and a sprite at x 150 gives 30. snapTo jumps likewise, animateTo only
 * records a pan target and sets GameCanvas.cameraPanning, and clampPosition re-follows, setting
 * movement flag bits away from edges.
 */
public final class CameraView
{
  private World host;
  public int followedIndex;
  public int targetX;
  public int targetY;
  private int state;
  private int flags;
  public int currentX;
  public int currentY;
  public int[] viewBounds;
  private int maxX;
  private int maxY;
  private int minX;
  private int minY;
  public static int mapViewHeight;
  int moveAngle;
  int moveDistance;
  int moveSpeed;
  int startX;
  int startY;
  int targetIndex = 0;
  int directionX;
  int directionY;
  
  public CameraView(World world)
  {
    host = world;
    targetX = -1;
    targetY = -1;
    state = -1;
    viewBounds = new int[4];
    viewBounds[2] = 240;
    viewBounds[3] = 320;
    mapViewHeight = 270;
    followedIndex = -1;
  }
  
  public final void update()
  {
    state = -1;
    followedIndex = host.playerIndex;
    int newState = 5;
    if (newState != state)
    {
      state = newState;
      if (host.columns << host.scaleX >= 240)
      {
        minX = 0;
        maxX = ((host.columns << host.scaleX) - 240);
      }
      else
      {
        minX = ((host.columns << host.scaleX) - 240 >> 1);
        maxX = minX;
        
        System.out.println(new StringBuffer().append("iScreenEdgeRight:").append(maxX).toString());
      }
      // mapViewHeight serves as the visible height in the vertical bounds.
      if (host.mapHeight << host.scaleY >= mapViewHeight)
      {
        minY = 0;
        maxY = ((host.mapHeight << host.scaleY) - mapViewHeight);
      }
      else
      {
        minY = ((host.mapHeight << host.scaleY) - mapViewHeight >> 1);
        maxY = minY;
      }
      targetX = Math.min(Math.max(host.sprites[followedIndex].posX - 120, minX), maxX);
      targetY = Math.min(Math.max(host.sprites[followedIndex].posY - 160, minY), maxY);
      flags = 0;
      currentX = targetX;
      currentY = targetY;
      viewBounds[0] = currentX;
      viewBounds[1] = currentY;
    }
  }
  
  public final void snapTo(int spriteIndex)
  {
    followedIndex = spriteIndex;
    targetX = Math.min(Math.max(host.sprites[followedIndex].posX - 120, minX), maxX);
    targetY = Math.min(Math.max(host.sprites[followedIndex].posY - 160, minY), maxY);
    flags = 0;
    currentX = targetX;
    currentY = targetY;
    viewBounds[0] = currentX;
    viewBounds[1] = currentY;
  }
  
  public final void animateTo(int spriteIndex)
  {
    targetX = Math.min(Math.max(host.sprites[spriteIndex].posX - 120, minX), maxX);
    targetY = Math.min(Math.max(host.sprites[spriteIndex].posY - 160, minY), maxY);
    targetIndex = spriteIndex;
    startX = currentX;
    startY = currentY;
    GameCanvas.cameraPanning = true;
    moveAngle = MathUtil.angle(currentX, currentY, targetX, targetY);
    directionX = ((targetX - currentX > 0) ? 1 : 0);
    directionY = ((targetY - currentY > 0) ? 1 : 0);
    moveDistance = 0;
  }
  
  public final void clampPosition()
  {
    currentX = Math.min(Math.max(host.sprites[followedIndex].posX - 120, minX), maxX);
    currentY = Math.min(Math.max(host.sprites[followedIndex].posY - 160, minY), maxY);
    if ((currentX != minX) && (currentX != maxX))
    {
      if (host.sprites[followedIndex].posX > host.sprites[followedIndex].prevX) {
        flags = (flags & 0xFFFFFFFC | 0x1);
      } else if (host.sprites[followedIndex].posX < host.sprites[followedIndex].prevX) {
        flags = (flags & 0xFFFFFFFE | 0x3);
      } else {
        flags = (flags & 0xFFFFFFFE) & 0xFFFFFFFC;
      }
    }
    if ((currentY != minY) && (currentY != maxY))
    {
      if (host.sprites[followedIndex].posY > host.sprites[followedIndex].prevY) {
        flags |= 2;
      } else if (host.sprites[followedIndex].posY < host.sprites[followedIndex].prevY) {
        flags &= 0xFFFFFFFD;
      } else {
        flags &= 0xFFFFFFFD;
      }
    }
    // viewBounds holds the top-left corner at 0-1 and the view size at 2-3.
    if ((viewBounds[0] == currentX) && (viewBounds[1] == currentY)) {
      return;
    }
    viewBounds[0] = currentX;
    viewBounds[1] = currentY;
  }
}
