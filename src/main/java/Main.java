import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on the first start it builds the game canvas and the game hall and starts the canvas thread; a later
 * start (after a pause) rebuilds nothing.
 */
public final class Main
  extends MIDlet
{
  private GameCanvas canvas;
  
  protected void startApp()
  {
    if (canvas != null) {
      return;
    }
    Display d = Display.getDisplay(this);
    canvas = new GameCanvas(this, d);
    GameCanvas.chooser = new GameHall(this, d, 0, 0, 0, 0, 0);
    d.setCurrent(canvas);
    new Thread(canvas).start();
  }
  
  protected void pauseApp() {}
  
  // GameCanvas calls this bare, so it declares no MIDletStateChangeException.
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
