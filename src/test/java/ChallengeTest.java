import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenge mode from the title: level 101, and each -3 exit loads the next challenge level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
  private static void waitForPlay(final int level)
  {
    Game.waitFor("play on level " + level, new Game.Condition()
    {
      public boolean holds()
      {
        if (GameCanvas.game.attackRange == 55) {
          Game.press(Canvas.KEY_NUM5);
        }
        return BattleMenu.currentLevel == level && GameCanvas.game.attackRange == 41 && GameCanvas.game.flashTimer == 41;
      }
    }, 20000);
  }

  /** Walks up into the level's exit until another level loads. */
  private static void takeTheExit()
  {
    GameCanvas c = Game.canvas();
    for (int i = 0; i < 40 && GameCanvas.game.attackRange == 41; i++) {
      c.keyPressed(Canvas.KEY_NUM2);
      Game.sleep(300);
      c.keyReleased(Canvas.KEY_NUM2);
      Game.sleep(100);
    }
  }

  @Test
  public void a_theTitleStartsChallengeLevel101()
  {
    Game.toTitle();
    // a saved game (saving is tested with the pause menu)
    PlayerData.save();
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    waitForPlay(101);
    assertTrue(GameTables.challengeActive);
    assertEquals(0, PlayerData.retryCount);
  }

  @Test
  public void b_theExitLoadsTheNextChallengeLevels()
  {
    takeTheExit();
    // the first retry loads level 101 again, the second 102
    waitForPlay(101);
    assertEquals(1, PlayerData.retryCount);
    takeTheExit();
    waitForPlay(102);
    assertEquals(2, PlayerData.retryCount);
  }
}
