import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void logosThenOpeningThenTitleMenu()
  {
    Game.start();
    Game.waitForScreen(-2);
    // After the logos the opening cutscene (level 200) plays in the gameplay screen, then the title menu.
    Game.waitFor("the opening level", new Game.Condition()
    {
      public boolean holds()
      {
        return BattleMenu.currentLevel == 200 || GameCanvas.screenId == -6;
      }
    }, 20000);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.inGame);
  }
}
