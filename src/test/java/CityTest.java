import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city's people: the shop people open their screens, the quest giver its talk menu (48) and dialogue (45). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest
{
  /** Stands in front of the person of that type and presses 5; returns the person. */
  private static Sprite talkTo(int type)
  {
    World w = GameCanvas.game.world;
    Sprite p = w.sprites[w.playerIndex];
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].type == type) {
        p.posX = w.sprites[i].posX;
        p.posY = w.sprites[i].posY + 12;
        p.direction = 0;
        Game.sleep(200);
        Game.press(Canvas.KEY_NUM5);
        return w.sprites[i];
      }
    }
    fail("no unit of type " + type);
    return null;
  }

  /**
   * Reads the screen: { left, right } of the white bar (runs of 3 white pixels or more, which the
   * stars are not) on the rows it crosses, and { left, right } of the black pixels on those rows.
   */
  private static int[] barAndInk()
  {
    int[] m = { 240, -1, 240, -1 };
    for (int y = 0; y < 320; y++) {
      int[] row = { 240, -1, 240, -1 };
      int run = 0;
      int longest = 0;
      for (int x = 0; x < 240; x++) {
        int c = TitleMenuTest.pixel(x, y);
        run = c == 0xffffff ? run + 1 : 0;
        longest = Math.max(longest, run);
        if (run >= 3) {
          row[0] = Math.min(row[0], x - run + 1);
          row[1] = x;
        }
        if (c == 0) {
          row[2] = Math.min(row[2], x);
          row[3] = x;
        }
      }
      if (longest >= 20) {
        m[0] = Math.min(m[0], row[0]);
        m[1] = Math.max(m[1], row[1]);
        m[2] = Math.min(m[2], row[2]);
        m[3] = Math.max(m[3], row[3]);
      }
    }
    return m;
  }

  @Test
  public void a_eachShopPersonOpensItsScreen()
  {
    Errors.install();
    Game.newGame();
    Game.loadLevel(0);
    int[][] screens = { { 250, 18 }, { 251, 21 }, { 252, 26 }, { 253, 22 }, { 254, 16 }, { 256, 25 } };
    for (int k = 0; k < screens.length; k++) {
      talkTo(screens[k][0]);
      Game.waitForScreen(screens[k][1]);
      if (screens[k][1] == 26) {
        // a new game's soldier offers three tasks, and its menu draws them
        Errors.take();
        assertTrue(PlayerData.offeredTasks[0] != -1 && PlayerData.offeredTasks[1] != -1 && PlayerData.offeredTasks[2] != -1);
        Game.sleep(500);
        assertEquals("", Errors.take());
      }
      // leave the shop for play again
      GameCanvas.nextScreen = -7;
      Game.waitForPlay(0);
    }
  }

  @Test
  public void b_theQuestGiverOpensTheTalkMenuAndItsDialogue()
  {
    Sprite giver = talkTo(180);
    assertEquals(7, giver.itemId);
    Game.waitForState(48);
    // the menu is on screen: its label (the black ink) lies in the middle of its highlight (the white bar)
    Game.waitFor("the talk menu's label in the middle of its highlight", new Game.Condition()
    {
      public boolean holds()
      {
        int[] m = barAndInk();
        return m[0] < m[2] && m[3] < m[1] && Math.abs(m[2] + m[3] - m[0] - m[1]) <= 6;
      }
    }, 5000);
    // row 0 (对话) starts the quest giver's dialogue
    Game.press(Canvas.KEY_NUM5);
    Game.waitForState(45);
    Game.waitFor("the dialogue's end", new Game.Condition()
    {
      public boolean holds()
      {
        if (GameCanvas.game.currentState == 45) {
          Game.press(Canvas.KEY_NUM5);
        }
        return GameCanvas.game.currentState == 41;
      }
    }, 15000);
  }
}
