import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

/** Gets the canvas-screen tests into play: a save made at the title, then the title's continue (job 4) into the city. */
final class InGame
{
  static void toCity()
  {
    Errors.install();
    Game.toTitle();
    PlayerData.save();
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    Game.waitFor("the city", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == -7 && BattleMenu.currentLevel == 0 && GameCanvas.inGame;
      }
    }, 15000);
    Game.waitForState(41);
    Errors.take();
  }

  /** Opens a canvas screen the way the game's own code requests one, and waits until it is entered. */
  static void open(int screen)
  {
    GameCanvas.nextScreen = screen;
    Game.waitForScreen(screen);
  }
}
