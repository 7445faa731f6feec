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

  @Test
  public void a_eachShopPersonOpensItsScreen()
  {
    Game.newGame();
    Game.loadLevel(0);
    int[][] screens = { { 250, 18 }, { 251, 21 }, { 252, 26 }, { 253, 22 }, { 254, 16 }, { 256, 25 } };
    for (int k = 0; k < screens.length; k++) {
      talkTo(screens[k][0]);
      Game.waitForScreen(screens[k][1]);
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
    // row 0 (对话) starts the quest giver's dialogue
    Game.press(Canvas.KEY_NUM5);
    Game.waitForState(45);
    Game.waitFor("the dialogue's end", new Game.Condition()
    {
      public boolean holds()
      {
        if (GameCanvas.game.attackRange == 45) {
          Game.press(Canvas.KEY_NUM5);
        }
        return GameCanvas.game.attackRange == 41;
      }
    }, 15000);
  }
}
