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
    // Runs until owner.isPending() turns false; state 2 is the only case here that clears it.
    while (owner.isPending()) {
      switch (owner.getState())
      {
      default: 
        owner.handleKeyAction();
        owner.updateState();
        ((Canvas)owner).repaint();
        ((Canvas)owner).serviceRepaints();
        break;
      case 2: 
        if (owner.getSelected() >= 0)
        {
          owner.getUploader().select(owner.getSelected());
          owner.getEntry().clear();
        }
        owner.clearSelected(-1);
        owner.resetState((byte)0);
        owner.getDisplay().setCurrent(owner.getPrevious());
        owner.clearPending(false);
        break;
      case 0: 
        break;
      }
    }
  }
  
  RenderThread(GameHall hall, Object access)
  {
    this(hall);
  }
}
