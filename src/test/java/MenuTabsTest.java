/*
 * Five tests in name order share the in-game session opened by a_, and each starts where the
 * previous one left off. The tab ring runs from 5 to 12 and wraps both ways, so toPauseMenu
 * reaches the pause tab, 12, with one left key from status. Each step waits on the screen id, and
 * Errors.take after painting checks that no exception was printed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15-23: the in-game menu tabs (status, titles, talents, items, equipment, mall, tasks, system list, pause menu, save). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTabsTest
{
  private static final int OK = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

  @Test
  public void a_leftSoftOpensStatusAndTabsCycleBothWays()
  {
    InGame.toCity();
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    // Right from 5 visits 6 through 12 and wraps back to 5; the left key then wraps from 5 to 12.
    int[] tabs = {6, 7, 8, 9, 10, 11, 12, 5};
    for (int i = 0; i < tabs.length; i++) {
      Game.press(RIGHT);
      Game.waitForScreen(tabs[i]);
      // Gives the tab time to paint, so a paint exception reaches the log before it is taken.
      Game.sleep(200);
      assertEquals("tab " + tabs[i], "", Errors.take());
    }
    Game.press(LEFT);
    Game.waitForScreen(12);
    Game.press(RIGHT);
    Game.waitForScreen(5);
  }

  @Test
  public void b_statusOpensTitlesAndBackReturns()
  {
    Game.press(OK);
    Game.waitForScreen(14);
    Game.press(Canvas.KEY_NUM8);
    Game.sleep(200);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(5);
    assertEquals("", Errors.take());
    // A second back leaves the menu for gameplay, -7.
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-7);
  }

  @Test
  public void c_pauseMenuSavesTheGame()
  {
    toPauseMenu();
    Game.sleep(300);
    // row 0 (保存游戏) is drawn, under no clip left by the title image: its band holds ink that differs
    // from the panel's own colour, read at the band's left end (glyphs may be anti-aliased: no exact colour)
    int panel = TitleMenuTest.pixel(60, 90), drawn = 0;
    for (int y = 90; y < 108; y++) {
      for (int x = 60; x < 180; x++) {
        drawn += TitleMenuTest.pixel(x, y) != panel ? 1 : 0;
      }
    }
    assertTrue("row 0 is drawn", drawn > 0);
    // Worked check: 12345 is saved, money is overwritten with 1, and load must bring back 12345.
    PlayerData.money = 12345;
    Game.press(OK);
    Game.waitForScreen(57);
    Game.press(OK);
    Game.waitForScreen(-7);
    PlayerData.money = 1;
    PlayerData.load();
    assertEquals("the save holds the money it was made with", 12345, PlayerData.money);
  }

  @Test
  public void d_pauseVolumeAndHelpReturnToTheTab()
  {
    toPauseMenu();
    // Row 1 opens screen 2 and left soft returns to the tab; row 3 opens screen 1 and right soft
    // returns.
    Game.press(Canvas.KEY_NUM8);
    Game.press(OK);
    Game.waitForScreen(2);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(12);
    Game.press(Canvas.KEY_NUM8);
    Game.press(Canvas.KEY_NUM8);
    Game.press(OK);
    Game.waitForScreen(1);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(12);
    assertEquals("", Errors.take());
  }

  @Test
  public void e_leaveGameAsksThenGoesToTitle()
  {
    // Row 4 asks on -8: back declines to the tab, while OK goes to the title and ends the session.
    for (int i = 0; i < 4; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    Game.press(OK);
    Game.waitForScreen(-8);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(12);
    for (int i = 0; i < 4; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    Game.press(OK);
    Game.waitForScreen(-8);
    Game.press(OK);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.inGame);
    assertEquals("", Errors.take());
  }

  private static void toPauseMenu()
  {
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    Game.press(LEFT);
    Game.waitForScreen(12);
  }
}
