import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class WrappedTextTest
{
  @BeforeClass
  public static void emulator()
  {
    Emu.start(null);
  }

  private static WrappedText layout(int w, int h, String s)
  {
    WrappedText t = new WrappedText();
    t.setSize(w, h);
    t.setText(s);
    return t;
  }

  private static int rowsPerPage(int h)
  {
    return (h + 2) / (Font.getFont(64, 0, 8).getHeight() + 2);
  }

  @Test
  public void longTextWrapsIntoRowsAndPages()
  {
    int rows = rowsPerPage(40);
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 400; i++) {
      s.append('m');
    }
    WrappedText one = layout(60, 40, "mm");
    WrappedText many = layout(60, 40, s.toString());
    assertEquals(1, one.getPageCount());
    int width = Font.getFont(64, 0, 8).charWidth('m');
    int perRow = (60 - 4) / width;
    int expectedRows = (400 + perRow - 1) / perRow;
    assertEquals((expectedRows + rows - 1) / rows, many.getPageCount());
  }

  @Test
  public void lineAndPageMarksBreakWithoutBeingCounted()
  {
    assertEquals(2, layout(200, 200, "ab%p%cd").getPageCount());
    assertEquals(1, layout(200, 200, "ab%n%cd").getPageCount());
    // A mark as the last three characters opens nothing.
    assertEquals(1, layout(200, 200, "ab%p%").getPageCount());
    int rows = rowsPerPage(40);
    StringBuffer s = new StringBuffer("a");
    for (int i = 0; i < rows; i++) {
      s.append("%n%a");
    }
    assertEquals(2, layout(200, 40, s.toString()).getPageCount());
  }

  @Test
  public void emptyTextIsOneEmptyPage()
  {
    // Empty text, or colour marks alone (they are stripped), lays out and draws as one empty page.
    String[] texts = { "", "%c0%%c%" };
    for (int i = 0; i < texts.length; i++) {
      WrappedText t = layout(200, 30, texts[i]);
      assertEquals(1, t.getPageCount());
      assertTrue(t.drawPage(Image.createImage(200, 30).getGraphics(), 0, 0, 20, 0, true));
    }
  }

  private static int countColour(Image img, int rgb)
  {
    int[] px = new int[img.getWidth() * img.getHeight()];
    img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    int n = 0;
    for (int i = 0; i < px.length; i++) {
      if ((px[i] & 0xFFFFFF) == rgb) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void colourMarksSwitchColourAndAreNotDrawn()
  {
    Image marked = Image.createImage(200, 30);
    Image plain = Image.createImage(200, 30);
    WrappedText t = layout(200, 30, "AB%c0%CD%c%EF");
    t.setDefaultColor(0x0000FF);
    Graphics g = marked.getGraphics();
    t.draw(g, 0, 0);
    WrappedText u = layout(200, 30, "ABCDEF");
    u.setDefaultColor(0x0000FF);
    u.draw(plain.getGraphics(), 0, 0);
    // %c0% selects the first of the marked colours (red by default) until %c% returns to the default colour.
    assertTrue(countColour(marked, 0xFF0000) > 0);
    assertTrue(countColour(marked, 0x0000FF) > 0);
    assertEquals(0, countColour(plain, 0xFF0000));
    // The marks themselves are stripped: the same glyphs are inked in either case.
    assertEquals(countColour(plain, 0x0000FF), countColour(marked, 0x0000FF) + countColour(marked, 0xFF0000));
  }

  @Test
  public void setColorsChangesWhatTheMarksSelect()
  {
    // The game hall sets its own pair of colours for %c0% and %c1%.
    Image img = Image.createImage(200, 30);
    WrappedText t = new WrappedText();
    t.setSize(200, 30);
    t.setColors(new int[] { 0x00FF00, 0xFFFF00 });
    t.setText("AB%c1%CD");
    t.draw(img.getGraphics(), 0, 0);
    assertTrue(countColour(img, 0xFFFF00) > 0);
    assertEquals(0, countColour(img, 0xFF0000));
    assertEquals(0, countColour(img, 0x00FF00));
  }
}
