/**
 * Integer geometry: distances, directions in degrees (0 = right, 90 = down, as y grows
 * downwards on the screen), polar offsets and bar scaling.
 */
public final class MathUtil
{
  public static int distance(int x1, int y1, int x2, int y2)
  {
    long dx = x2 - x1;
    long dy = y2 - y1;
    return (int) Math.sqrt(dx * dx + dy * dy);
  }
  
  /** The direction from (x1, y1) to (x2, y2) in whole degrees, 0 .. 359. */
  public static int angle(int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int best = 0;
    double bestDot = -Double.MAX_VALUE;
    for (int a = 0; a < 360; a++)
    {
      double r = Math.toRadians(a);
      double dot = dx * Math.cos(r) + dy * Math.sin(r);
      if (dot > bestDot)
      {
        bestDot = dot;
        best = a;
      }
    }
    return best;
  }
  
  public static int cos(int degrees, int radius)
  {
    return (int) (Math.cos(Math.toRadians(degrees)) * radius);
  }
  
  public static int sin(int degrees, int radius)
  {
    return (int) (Math.sin(Math.toRadians(degrees)) * radius);
  }
  
  /** value out of max, as a length out of `length`, held to 0 .. length. */
  public static int scale(int value, int length, int max)
  {
    if (max <= 0 || value <= 0)
    {
      return 0;
    }
    if (value >= max)
    {
      return length;
    }
    return (int) ((long) value * length / max);
  }
}
