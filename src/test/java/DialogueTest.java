import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial's triggers: a story dialogue (state 45) and a yes/no choice (47), each once. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogueTest
{
  /** Walks with a key until the game leaves play. */
  private static void walkInto(int key)
  {
    GameCanvas c = Game.canvas();
    for (int i = 0; i < 30 && GameCanvas.game.currentState == 41; i++) {
      c.keyPressed(key);
      Game.sleep(200);
      c.keyReleased(key);
      Game.sleep(100);
    }
  }

  @Test
  public void a_aTriggerStartsAStoryDialogueThatPagesBackToPlay()
  {
    Game.newGame();
    walkInto(Canvas.KEY_NUM4);
    Game.waitForState(45);
    int presses = 0;
    while (GameCanvas.game.currentState == 45 && presses < 30) {
      Game.press(Canvas.KEY_NUM5);
      presses++;
    }
    Game.waitForState(41);
    // script 1 has two lines: one press cannot end it
    assertTrue(presses >= 2);
    // the trigger has fired: standing in it again starts nothing
    Game.sleep(500);
    assertEquals(41, GameCanvas.game.currentState);
  }

  @Test
  public void b_aTriggerAsksYesOrNo()
  {
    walkInto(Canvas.KEY_NUM6);
    Game.waitForState(47);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForState(41);
    Game.sleep(500);
    assertEquals(41, GameCanvas.game.currentState);
  }
}
