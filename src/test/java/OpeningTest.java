import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key skips the opening scene (level 200) to the title menu. */
public class OpeningTest
{
  @Test
  public void theRightSoftKeySkipsTheOpening()
  {
    Game.start();
    Game.waitFor("the opening scene", new Game.Condition()
    {
      public boolean holds()
      {
        return BattleMenu.currentLevel == 200 && GameCanvas.game != null && GameCanvas.game.currentState == 46;
      }
    }, 30000);
    World w = GameCanvas.game.world;
    Sprite walker = null;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].type == 162) {
        walker = w.sprites[i];
      }
    }
    assertEquals(1, GameTables.mode);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.inGame);
    assertEquals(0, GameTables.mode);
    // the walker had not reached the marker that ends the scene by itself
    assertTrue(walker.posX < 200);
  }
}
