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
  private boolean destroyed;
  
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
  
  // GameCanvas calls this bare, so it declares no MIDletStateChangeException; it may come twice (an exit path and then
  // the end of run()), and notifyDestroyed makes the host call it once more.
  public void destroyApp(boolean unconditional)
  {
    if (destroyed) {
      return;
    }
    destroyed = true;
    notifyDestroyed();
  }
}
