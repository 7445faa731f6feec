import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The hall's game catalog (title option 7): back returns to the title, pages by key and by itself, and the download ends the game. */
public class CatalogTest
{
  @Test
  public void theCatalogPagesThroughItsEntriesAndDownloads()
  {
    Game.toTitle();
    TitleMenuTest.select(TitleMenuTest.CATALOG);
    Game.press(Game.LEFT_SOFT);
    BillingTest.waitForHall(7);
    RankingTest.backToTitle();
    TitleMenuTest.select(TitleMenuTest.CATALOG);
    Game.press(Game.LEFT_SOFT);
    BillingTest.waitForHall(7);
    assertEquals(0, index());
    assertEquals("第一款示例游戏。", BillingTest.hallText());
    BillingTest.hallKey(GameCanvas.chooser.getKeyCode(Canvas.RIGHT));
    assertEquals(1, index());
    assertEquals("第二款示例游戏。", BillingTest.hallText());
    BillingTest.hallKey(GameCanvas.chooser.getKeyCode(Canvas.LEFT));
    BillingTest.hallKey(GameCanvas.chooser.getKeyCode(Canvas.LEFT));
    // Left from the first wraps to the last of the three.
    assertEquals(2, index());
    // Left alone, the page turns by itself.
    Game.waitFor("the next entry", new Game.Condition()
    {
      public boolean holds()
      {
        return index() == 0;
      }
    }, 8000);
    final javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
    BillingTest.hallKey(Game.LEFT_SOFT);
    Game.waitFor("the MIDlet to end", new Game.Condition()
    {
      public boolean holds()
      {
        return org.microemu.MIDletBridge.getMIDletContext(midlet) == null;
      }
    }, 5000);
  }

  static int index()
  {
    return ((Integer) BillingTest.get(GameCanvas.chooser, "catalogIndex")).intValue();
  }
}
