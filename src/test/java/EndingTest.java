import static org.junit.Assert.*;

import org.junit.Test;

/** The last stage's exit shows the closing story text (state 43); paging past its end opens the end menu (44). */
public class EndingTest
{
  @Test
  public void theLastExitShowsTheClosingTextThenTheEndMenu()
  {
    Game.newGame();
    Game.loadLevel(41);
    // the exit from just below it
    Game.walkUpInto(160, 60, 40);
    Game.waitForState(43);
    assertEquals(41, BattleMenu.currentLevel);
    for (int i = 0; i < 20 && GameCanvas.game.currentState == 43; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitForState(44);
    assertEquals(1, PlayerData.returnFlag);
  }
}
