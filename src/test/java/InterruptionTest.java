/*
 * Two tests, run in name order, hide the canvas behind a plain Form through interrupt and then
 * press a key to resume. The first does this on the title menu. The second does it in the city and
 * also checks that battle state 41, level 0 and an empty exception log survive the pause.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 30: another displayable (a call) hides the canvas; the game pauses on -10 and a key resumes where it was. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest
{
  @Test
  public void a_titleMenuPausesAndResumes()
  {
    Game.toTitle();
    Game.press(Canvas.KEY_NUM6);
    interrupt();
    Game.press(Canvas.KEY_NUM2);
    Game.waitForScreen(-6);
  }

  @Test
  public void b_gameplayPausesAndResumesInPlace()
  {
    InGame.toCity();
    interrupt();
    Game.sleep(300);
    assertEquals("nothing runs while paused", -10, GameCanvas.screenId);
    Game.press(Canvas.KEY_NUM2);
    Game.waitForScreen(-7);
    assertEquals(41, GameCanvas.game.currentState);
    assertEquals(0, BattleMenu.currentLevel);
    assertEquals("", Errors.take());
  }

  /**
   * Waits until the hide is noticed while the form is current. Only then does it show the canvas
   * again and wait until both the current and the requested screen settle on -10.
   */
  private static void interrupt()
  {
    GameCanvas c = Game.canvas();
    Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    d.setCurrent(new Form("call"));
    Game.waitFor("the canvas is hidden", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.nextScreen == -10;
      }
    }, 5000);
    d.setCurrent(c);
    Game.waitForScreen(-10);
  }
}
