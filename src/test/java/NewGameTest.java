/*
 * Saves at the title so that a save exists, and sets money to 777. It then starts a new game: the
 * first OK only raises the overwrite question, back dismisses it, and two more OKs ask again and
 * accept. The check for 1000 then shows the 777 was replaced by fresh stats.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 3: a new game over an existing save asks first, then the story pages lead into the tutorial level with fresh stats. */
public class NewGameTest
{
  @Test
  public void overwriteQuestionThenStoryPagesThenTutorial()
  {
    Errors.install();
    Game.toTitle();
    PlayerData.save();
    PlayerData.money = 777;
    Game.press(Canvas.KEY_NUM5);
    assertEquals("an existing save asks before it is overwritten", -6, GameCanvas.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Canvas.KEY_NUM5);
    assertEquals("back closed the question, so OK asks again", -6, GameCanvas.nextScreen);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(3);
    assertEquals("the new game starts from fresh stats", 1000, PlayerData.money);
    // Each right soft turns one story page, and the screen must still be 3 before every press.
    int pages = GameCanvas.textBox.getPageCount();
    for (int i = 0; i < pages; i++) {
      assertEquals(3, GameCanvas.screenId);
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitFor("the tutorial level", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == -7 && BattleMenu.currentLevel == 1;
      }
    }, 15000);
    Game.waitForState(41);
    assertTrue(GameCanvas.inGame);
    assertEquals("", Errors.take());
  }
}
