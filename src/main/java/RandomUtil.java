import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Random numbers, the box overlap test and the drawing helpers the screens share: panels and
 * frames cut from a skin image, digit strips, arrows, outlined text and fades.
 */
public final class RandomUtil
{
  private static Random random = new Random();
  
  /** 0 .. n - 1. */
  public static int randomInt(int n)
  {
    if (n <= 0)
    {
      return 0;
    }
    return (random.nextInt() & 0x7fffffff) % n;
  }
  
  /** low .. high, both included. */
  public static int randomRange(int low, int high)
  {
    if (high < low)
    {
      return randomRange(high, low);
    }
    return low + randomInt(high - low + 1);
  }
  
  /** Boxes are {x, y, width, height}; 1 when they overlap, else 0. */
  public static int overlap(int[] a, int[] b)
  {
    if (a == null || b == null)
    {
      return 0;
    }
    if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3])
    {
      return 1;
    }
    return 0;
  }
  
  public static void fillRect(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }
  
  /**
   * A panel: the box filled with fillColor, and the four quarters of the skin image as its
   * corners.
   */
  public static void drawPanel(Graphics g, int imageId, int x, int y, int w, int h, int fillColor)
  {
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
    drawCorners(g, imageId, x, y, w, h);
  }
  
  /** A frame: the skin's edge rows and columns stretched along the box, then its corners. */
  public static void drawFrame(Graphics g, int imageId, int x, int y, int w, int h)
  {
    Image img = image(imageId);
    if (img == null)
    {
      return;
    }
    int cw = img.getWidth() >> 1;
    int ch = img.getHeight() >> 1;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int i = x + cw; i < x + w - cw; i++)
    {
      g.setClip(i, y, 1, h);
      g.drawImage(img, i - cw, y, 20);
      g.drawImage(img, i - cw, y + h - img.getHeight(), 20);
    }
    for (int j = y + ch; j < y + h - ch; j++)
    {
      g.setClip(x, j, w, 1);
      g.drawImage(img, x, j - ch, 20);
      g.drawImage(img, x + w - img.getWidth(), j - ch, 20);
    }
    g.setClip(clipX, clipY, clipW, clipH);
    drawCorners(g, imageId, x, y, w, h);
  }
  
  /**
   * A button or tab w pixels wide: the image holds `states` rows, and row `state` is drawn with
   * its left and right halves at the ends and its middle column repeated between them.
   */
  public static void drawFrame(Graphics g, int imageId, int x, int y, int w, int state, int states)
  {
    Image img = image(imageId);
    if (img == null)
    {
      return;
    }
    int rowH = img.getHeight() / states;
    int half = img.getWidth() >> 1;
    int top = y - rowH * state;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(x, y, half, rowH);
    g.drawImage(img, x, top, 20);
    g.setClip(clipX, clipY, clipW, clipH);
    g.clipRect(x + w - half, y, half, rowH);
    g.drawImage(img, x + w - img.getWidth(), top, 20);
    for (int i = x + half; i < x + w - half; i++)
    {
      g.setClip(clipX, clipY, clipW, clipH);
      g.clipRect(i, y, 1, rowH);
      g.drawImage(img, i - half, top, 20);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /** The tile image repeated over w x h from the origin, with the skin's corners on top. */
  public static void drawBackground(Graphics g, int frameImageId, int tileImageId, int w, int h)
  {
    Image tile = image(tileImageId);
    if (tile != null)
    {
      for (int y = 0; y < h; y += tile.getHeight())
      {
        for (int x = 0; x < w; x += tile.getWidth())
        {
          g.drawImage(tile, x, y, 20);
        }
      }
    }
    drawCorners(g, frameImageId, 0, 0, w, h);
  }
  
  /**
   * Draws the text with the glyph strip: the strip holds one glyph per entry of chars side by
   * side, in `rows` rows, of which row `row` is used. Characters not in chars are skipped.
   */
  public static void drawDigits(Graphics g, Image strip, int x, int y, int row, int rows, char[] chars, String text)
  {
    if (strip == null)
    {
      return;
    }
    int gw = strip.getWidth() / chars.length;
    int gh = strip.getHeight() / rows;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int i = 0; i < text.length(); i++)
    {
      for (int k = 0; k < chars.length; k++)
      {
        if (chars[k] == text.charAt(i))
        {
          g.setClip(clipX, clipY, clipW, clipH);
          g.clipRect(x + i * gw, y, gw, gh);
          g.drawImage(strip, x + i * gw - k * gw, y - row * gh, 20);
          break;
        }
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * Draws value with the 0..9 strip of image imageId, glyphWidth wide each and gap apart, padded
   * with zeros to `digits` digits; the anchor places the whole number (LEFT, HCENTER or RIGHT).
   */
  public static void drawNumber(Graphics g, int imageId, int value, int x, int y, int glyphWidth, int gap, int digits, int anchor)
  {
    Image strip = image(imageId);
    if (strip == null)
    {
      return;
    }
    StringBuffer text = new StringBuffer(String.valueOf(value));
    while (text.length() < digits)
    {
      text.insert(0, '0');
    }
    int width = text.length() * (glyphWidth + gap) - gap;
    if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= width;
    }
    else if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= width >> 1;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int i = 0; i < text.length(); i++)
    {
      int d = text.charAt(i) - '0';
      if (d < 0 || d > 9)
      {
        continue;
      }
      int gx = x + i * (glyphWidth + gap);
      g.setClip(clipX, clipY, clipW, clipH);
      g.clipRect(gx, y, glyphWidth, strip.getHeight());
      g.drawImage(strip, gx - d * glyphWidth, y, 20);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /** A filled triangle pointing at (x1, y1) from the edge (x2, y2) .. (x2, y2 + size), outlined. */
  public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int size, int color, int outlineColor)
  {
    g.setColor(color);
    g.fillTriangle(x1, y1, x2, y2, x2, y2 + size);
    g.setColor(outlineColor);
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x2, y2, x2, y2 + size);
    g.drawLine(x2, y2 + size, x1, y1);
  }
  
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
  {
    if (anchor == 0)
    {
      anchor = Graphics.TOP | Graphics.LEFT;
    }
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  /** Covers the box with color at an opacity of level eighths (the sign of level is ignored). */
  public static void drawFade(Graphics g, int x, int y, int w, int h, int color, int level)
  {
    int alpha = Math.min(Math.abs(level), 8) * 255 / 8;
    if (alpha == 0 || w <= 0 || h <= 0)
    {
      return;
    }
    int[] band = new int[w * 8];
    int argb = alpha << 24 | color & 0xffffff;
    for (int i = 0; i < band.length; i++)
    {
      band[i] = argb;
    }
    for (int j = 0; j < h; j += 8)
    {
      g.drawRGB(band, 0, w, x, y + j, w, Math.min(8, h - j), true);
    }
  }
  
  private static void drawCorners(Graphics g, int imageId, int x, int y, int w, int h)
  {
    Image img = image(imageId);
    if (img == null)
    {
      return;
    }
    int cw = img.getWidth() >> 1;
    int ch = img.getHeight() >> 1;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(x, y, cw, ch);
    g.drawImage(img, x, y, 20);
    g.setClip(clipX, clipY, clipW, clipH);
    g.clipRect(x + w - cw, y, cw, ch);
    g.drawImage(img, x + w - img.getWidth(), y, 20);
    g.setClip(clipX, clipY, clipW, clipH);
    g.clipRect(x, y + h - ch, cw, ch);
    g.drawImage(img, x, y + h - img.getHeight(), 20);
    g.setClip(clipX, clipY, clipW, clipH);
    g.clipRect(x + w - cw, y + h - ch, cw, ch);
    g.drawImage(img, x + w - img.getWidth(), y + h - img.getHeight(), 20);
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  private static Image image(int imageId)
  {
    if (imageId < 0 || imageId >= ImageBank.images.length)
    {
      return null;
    }
    return ImageBank.images[imageId];
  }
}
