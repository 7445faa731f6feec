/*
 * Drives a GameHall while GameHall.isRunning is true: any state but 0 and 2 handles keys, updates
 * and repaints synchronously; state 2 passes the selection to the uploader's select, clears the
 * entry, resets selection and state, restores the previous display and stops the loop; state 0
 * loops without work.
 */
import javax.microedition.lcdui.Canvas;

final class RenderThread
  extends Thread
{
  private final GameHall owner;
  
  private RenderThread(GameHall hall)
  {
    owner = hall;
  }
  
  public final void run()
  {
    // Runs until GameHall.isRunning(owner) turns false; state 2 is the only case here that clears it.
    while (GameHall.isRunning(owner)) {
      switch (GameHall.getState(owner))
      {
      default: 
        GameHall.handleKeyAction(owner);
        GameHall.updateState(owner);
        ((Canvas)owner).repaint();
        ((Canvas)owner).serviceRepaints();
        break;
      case 2: 
        if (GameHall.getSelected(owner) >= 0)
        {
          GameHall.getUploader(owner).select(GameHall.getSelected(owner));
          GameHall.getEntry(owner).clear();
        }
        GameHall.clearSelected(owner, -1);
        GameHall.resetState(owner, (byte)0);
        GameHall.getDisplay(owner).setCurrent(GameHall.getPrevious(owner));
        GameHall.clearRunning(owner, false);
        break;
      case 0: 
        break;
      }
    }
  }
  
  /**
   * The second argument is ignored; this constructor only gives access while the one-argument one
   * stays private.
   */
  RenderThread(GameHall hall, Object access)
  {
    this(hall);
  }
}
