import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The last stage's exit shows the closing story text (state 43); paging past its end opens the end menu (44). */
public class EndingTest
{
  @Test
  public void theLastExitShowsTheClosingTextThenTheEndMenu()
  {
    Game.newGame();
    Game.loadLevel(41);
    GameCanvas c = Game.canvas();
    for (int i = 0; i < 40 && (GameCanvas.game.attackRange == 41 || GameCanvas.game.attackRange == 55); i++) {
      if (GameCanvas.game.attackRange == 55) {
        // an achievement message on the way takes a key
        Game.press(Canvas.KEY_NUM5);
        continue;
      }
      // the stage's enemies may not end the walk: the player is kept far above any blows, and
      // no unit in the way may push it aside: each step starts just below the exit
      Game.player().maxHp = Game.player().hp = 99999;
      Game.player().posX = 160;
      Game.player().posY = 60;
      c.keyPressed(Canvas.KEY_NUM2);
      Game.sleep(300);
      c.keyReleased(Canvas.KEY_NUM2);
      Game.sleep(100);
    }
    Game.waitForState(43);
    assertEquals(41, BattleMenu.currentLevel);
    for (int i = 0; i < 20 && GameCanvas.game.attackRange == 43; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitForState(44);
    assertEquals(1, PlayerData.returnFlag);
  }
}
