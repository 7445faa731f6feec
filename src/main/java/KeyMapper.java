import javax.microedition.lcdui.Canvas;

/**
 * Turns a raw key code into the game's action: the number keys 2, 4, 5, 6, 7, 8 and 9 keep their
 * number (up, left, fire/OK, right, special skill, down, the 无双 skill), the left soft key (-6)
 * is 10, the right soft key (-7) is 11, '#' is 13 (the area map) and any other key is -1.
 */
public final class KeyMapper
{
  public static int map(int keyCode)
  {
    switch (keyCode)
    {
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        return keyCode - Canvas.KEY_NUM0;
      case -6:
        return 10;
      case -7:
        return 11;
      case Canvas.KEY_POUND:
        return 13;
      default:
        return -1;
    }
  }
}
