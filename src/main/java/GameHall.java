/*
 * Runs a full-screen canvas with four views: a confirm-and-send flow for a numbered point, a
 * rotating game catalog, a score-entry prompt and a paged ranking table. The public show and
 * submit methods fill the wrapped-text layout, pick a numeric state and switch the display to this
 * canvas, while the key and pointer callbacks only record input into fields. The static
 * handleKeyAction and updateState methods take the instance as an argument and are not called
 * within this class; they consume that recorded input and advance timers and scrolling for the
 * current state. paint then draws whichever state is current. Text lookups come from a UTF-8
 * resource that each construction loads into a static string, which findValue searches.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameHall extends Canvas implements CommandListener
{
    private MIDlet midlet;
    private Display display;
	/**
	 * Holds the displayable that was current before this canvas took over; getPrevious returns it.
	 */
	private Displayable savedScreen;
	/**
	 * Written by the show methods and by the static accessors; volatile, so a write on one thread
	 * is seen by another, such as the one started by startRenderThread.
	 */
	private volatile boolean running;
  /**
   * Static so that the static findValue can search it. Null means the resource could not be read,
   * and the show methods then display an error instead.
   */
  private static String dataText;
	/**
	 * Screen state read by paint, handleKeyAction and updateState: 3 sending, 4 message with a
	 * back key, 5 send confirmation, 6 connect prompt, 7 catalog, 8 name form, 9 ranking message,
	 * 10 ranking table. The back key sets 2, and 0 is the initial value.
	 */
	private volatile byte state;
	private int screenWidth, screenHeight;
	/**
	 * All four at -1 means no press. pressX/pressY mark where the drag was last consumed;
	 * pointerX/pointerY hold the latest pointer position.
	 */
	private int pointerX, pointerY, pressX, pressY;
	/**
	 * Pixels added to scrollOffset each tick; unless a key is held, it decays toward zero by 2 per
	 * tick.
	 */
	private int scrollSpeed;
	private int dragThreshold;
	/**
	 * A non-zero value swaps the two soft-key labels and which bottom-bar tap zone maps to which
	 * key code; the two widths size those tap zones to the current labels.
	 */
	private int leftHanded, leftKeyWidth, rightKeyWidth;
	private Font font; 
	private byte lineHeight;
	/**
	 * action is the last pressed key waiting for handleKeyAction, either a raw soft-key code or a
	 * game action, and -1 when there is none. heldAction is UP or DOWN while a scroll key is held.
	 */
	private int action, leftKeyCode, rightKeyCode, heldAction;
	/**
	 * startTime anchors the 30-second send timeout in state 3 and the 5-second catalog rotation in
	 * state 7; nowTime is the time of the latest tick.
	 */
	private long startTime, nowTime;
	private WrappedText layout;
	/**
	 * scrollOffset stays between 0 and contentHeight - viewHeight, and content scrolls only when
	 * contentHeight exceeds viewHeight.
	 */
	private int scrollOffset, contentHeight;
	/**
	 * transcript collects the earlier prompts and replies shown above currentText, the line that
	 * is waiting for an answer.
	 */
	private String transcript, currentText;
	/**
	 * Height of the scrolling area between the title bar and the soft-key bar. The ranking table
	 * uses a smaller value because two fixed header rows sit above it.
	 */
	private int viewHeight;
	private PointStore uploader;
	private int selected;
	private GameCatalog catalog;
	private int catalogIndex;
	private Image previewImage;
	private RankingStore rankings;
	/**
	 * Zero-based display position of the entry just inserted on the current ranking page, which
	 * drawRanking highlights; -1 means none.
	 */
	private int submittedRow;
	/**
	 * A rankPage of -1 marks that no ranking exists, which hides the ranking soft key in state 9.
	 */
	private int rankPage, score;
	/**
	 * Flat score/name pairs: index 2k holds a score and index 2k+1 the matching name.
	 */
	private String rankRows[];
	/**
	 * Horizontal centres of the three table columns, computed by layoutRanking.
	 */
	private int rankColX, scoreColX, nameColX;
	private Form nameForm;
	private TextField nameField;
	private Command okCommand;
	private GameCanvas entry;
	public GameHall (MIDlet app, Display appDisplay, int reserved1, int reserved2, int reserved3, int reserved4, int reserved5)
	{
		midlet = app;
		display = appDisplay;
		leftHanded = 0; 
		setFullScreenMode(true);
		// The layout assumes a fixed 240 by 320 area rather than measuring the canvas.
		screenWidth = 240;
    screenHeight = 320;
	  font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
		// Each text row is the font height plus 4 pixels; with a 16-pixel font a row is 20, and
		// viewHeight later becomes 320 - 40 - 8 = 272.
		lineHeight = (byte) (font.getHeight () + 4);
    // -6 and -7 are taken as the left and right soft-key codes, and keyPressed passes them through
    // without mapping.
    leftKeyCode = -6;
    rightKeyCode = -7;
    action = heldAction = -1;
    pointerX = pointerY = pressX = pressY = -1;
    dragThreshold = 10;
    // loadData must run before any show method, because those methods test dataText.
    loadData ();
		int colors[];
    layout = new WrappedText ();
		layout.setDefaultColor (0x99cccc);
		(colors = new int [2]) [0] = 0xffff00;
		colors [1] = 0xff0000;
		layout.setColors (colors);
		layout.setFont (font);
		// viewHeight is still zero at this point; showEntry and showCatalog resize the layout once
		// it is computed.
		layout.setSize (screenWidth - 8, viewHeight);
		uploader = new PointStore (midlet);
    selected = -1;
    catalog = new GameCatalog (this, midlet);
		rankings = new RankingStore (midlet);
    state = 0;
	}

  private void startRenderThread ()
  {
    // running is set before the thread is started. The current displayable is recorded before the
    // switch so that getPrevious can hand it back.
    running = true;
    savedScreen = null;
    savedScreen = display.getCurrent ();
    display.setCurrent (this);
    (new RenderThread (this, null)).start ();
  }

  public final void showEntry (int point, GameCanvas canvas)
  {
    // The point number is kept in selected for the upload calls in handleKeyAction and
    // updateState.
    selected = point;
    entry = canvas;
    // Reserves one row for the title bar, one for the soft-key bar and 4 pixels of margin on each
    // side.
    viewHeight = screenHeight - (lineHeight << 1) - 8;
    layout.setSize (screenWidth - 8, viewHeight);
		transcript = "> ";
    if (dataText == null) {
      currentText = "%c1%" + "错误400" + "%c%";
      setBackState ();
    } else { 
      // The description is looked up under a key built from the point number. findValue returns
      // the literal "" for a missing key, so the reference comparison below matches those returns.
      currentText = findValue ("计费点_描述_" + point);
      if (currentText ==  ""){
        currentText = "%c1%" + "错误401" + "%c%";
        setBackState ();
      } else {
        // describePoint is called before lastError is checked, so an error it records is caught
        // just below.
        currentText += uploader.describePoint (selected);
        // This path returns before startRenderThread, so the display is not switched to this canvas
        // here.
        if (PointStore.lastError != null) {
          currentText = null; 
          layout.setText (transcript + "%c1%" + PointStore.lastError + "%c%");
          setBackState ();
          contentHeight = layout.getTextHeight ();
          if (contentHeight > viewHeight) {
            layout.setSize (screenWidth - 16, viewHeight);
            contentHeight = layout.getTextHeight ();
          }
          scrollOffset = 0;
          return;
        }
        // Ready to send: in state 5 the left soft key starts the upload.
        setSendState ();
      }
    }
    layout.setText (transcript + "%c0%" + currentText + "%c%");
    contentHeight = layout.getTextHeight ();
    // When the text overflows, it is rewrapped 8 pixels narrower to clear the scrollbar column at
    // screenWidth - 8. It is then measured again, because narrower lines can add rows.
    if (contentHeight > viewHeight) {
      layout.setSize (screenWidth - 16, viewHeight);
      contentHeight = layout.getTextHeight ();
    }
    scrollOffset = 0;
	  startRenderThread ();
  }

  public final boolean isSuccess (int point)
  {
    // True once getCount for the point reaches zero, the same test updateState uses to end a send.
    if (uploader.getCount (point) == 0)
      return true;
    return false;
  }

  public final void showCatalog ()
  {

		viewHeight = screenHeight - (lineHeight << 1) - 8;
    // Always starts from the first catalog entry.
    catalogIndex = 0;
		transcript = "> ";
    if (dataText == null) {
			currentText = "%c1%" + "错误400" + "%c%";
     layout.setText (transcript + "%c0%" + currentText + "%c%");
     contentHeight = layout.getTextHeight ();
      setBackState ();
    } else {
      if (catalog.getCount () <= 0) {
     		currentText = "%c1%" + "错误403" + "%c%";
     layout.setText (transcript + "%c0%" + currentText + "%c%");
     contentHeight = layout.getTextHeight ();
        setBackState ();
      } else {
    	  currentText = catalog.getDescription (catalogIndex);
        layout.setSize (screenWidth - 8, viewHeight);
        layout.setText (currentText);
        previewImage = null;
        previewImage = GameCatalog.getImage (catalogIndex);
        // The tap zones are sized to the state 7 labels before that state is entered.
        if (leftHanded == 0) {
          leftKeyWidth = font.stringWidth ("下载");
          rightKeyWidth = font.stringWidth ("返回游戏");
        } else {
          leftKeyWidth = font.stringWidth ("返回游戏");
          rightKeyWidth = font.stringWidth ("下载");
        }
        state = 7;
      	// The height follows paint's state 7 layout: the title row and the section header row,
      	// plus the image label row, 4 pixels and the image when one exists.
      	contentHeight = layout.getTextHeight () + (lineHeight << 1);
        if (previewImage != null)
          contentHeight += lineHeight + 4 + previewImage.getHeight ();
        if (contentHeight > viewHeight) {
          // Only the text part changes on rewrap, so its old height is swapped for the new one.
          contentHeight -= layout.getTextHeight ();
          layout.setSize (screenWidth - 16, viewHeight);
          contentHeight += layout.getTextHeight ();
        }
      }
    }
    // Starts the five-second rotation clock used in state 7.
    startTime = nowTime = System.currentTimeMillis ();
    scrollOffset = 0;
	  startRenderThread ();
  }

  public final void storeRankings (String data[], int start, int count)
  {
    rankings.init (data, 1, 1024);
  }

	public final void submitScore (int mode, int points)
  {
    savedScreen = null;
    // savedScreen is recorded and the render thread started before branching; each branch then
    // chooses what the display shows.
    savedScreen = display.getCurrent ();
    running = true;
    (new RenderThread (this, null)).start ();
		viewHeight = screenHeight - (lineHeight << 1) - 8;
    // A missing title for page 0 means no ranking exists, and rankPage -1 then hides the ranking
    // key.
    if (rankings.getTitle (0) == null) {
      submittedRow = -1;
      rankPage = -1;
      running = true;
      display.setCurrent (this);
      transcript = "> ";
      currentText = "%c1%" + "错误404" + "%c%";
      layout.setText (transcript + "%c0%" + currentText + "%c%");
      scrollOffset = 0;
      setRankState ();
      return;
    }
    rankPage = 0;
    score = points;
    // A qualifying score asks for a name on a separate form. The state stays 8 until commandAction
    // completes the insert when OK is chosen.
    if (rankings.qualifies (0, points)) {
      nameForm = new Form ("示例娱乐中心");
      // The name field accepts at most 6 characters.
      nameField = new TextField ("请输入名字", null, 6, TextField.ANY);
      okCommand = new Command ("确定", Command.OK, 1);
      nameForm.append("恭喜你荣登积分榜。");
      nameForm.append (nameField);
      nameForm.addCommand (okCommand);
      nameForm.setCommandListener (this);
      display.setCurrent (nameForm);
      state = 8;
      return;
    }
    display.setCurrent (this);
    transcript = "> ";
   	currentText = "很遗憾这次没有打破记录，请继续努力。";
    layout.setText (transcript + "%c0%" + currentText + "%c%");
    scrollOffset = 0;
    setRankState ();
  }

	public final void showRankingPage ()
  {
		// Four rows are reserved here: the title bar, the soft-key bar, and the ranking title and
		// column header that stay fixed above the scrolling rows.
		viewHeight = screenHeight - (lineHeight << 2) - 8;
    submittedRow = -1;
    rankPage = 0;
    if (rankings.getTitle (rankPage) == null) {
     	transcript = "> ";
      rankPage = -1;
   		currentText = "%c1%" + "错误404" + "%c%";
      layout.setText (transcript + "%c0%" + currentText + "%c%");
      setRankState();
      scrollOffset = 0;
    } else {
      layoutRanking ();
      state = 10;
    }
    startRenderThread ();
  }

  public final int getUploadState()
  {
          return uploader.getTotal();
  }
  
	protected final void paint (Graphics g)
  {

	  // Clears to black, fills the band between the title bar and the soft-key bar, then draws the
	  // current state. The anchors are Graphics constants: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 40
	  // BOTTOM|RIGHT, 33 BOTTOM|HCENTER and 17 TOP|HCENTER.
	  g.setClip (0, 0, screenWidth, screenHeight);
		g.setColor (0);
	  g.fillRect (0, 0, screenWidth, screenHeight);
	  g.setColor (0x336699);
	  g.fillRect (0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
	  g.setFont (font);
	  g.setColor (0x99cccc);
	  g.drawString ("示例娱乐中心", 2, 2, 20);
    switch (state) {
	    default:
	      break;

	    case 3: // '\003'
	      drawScrollbar (g);
	      g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
	      // Math.min anchors tall text to the bottom so the newest lines stay visible. With
	      // lineHeight 20 and a text height of 400, y is min(24, 320 - 24 - 400) = -104, which
	      // puts the text bottom at 296, the bottom edge of the view.
	      layout.draw (g, 4, Math.min (lineHeight + 4, screenHeight - lineHeight - 4 - layout.getTextHeight ()));
	      break;

	    case 9: // '\t'
	      g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
	      layout.draw (g, 4, Math.min (lineHeight + 4, screenHeight - lineHeight - 4 - layout.getTextHeight ()));
	      g.setClip (0, screenHeight - lineHeight, screenWidth, lineHeight);
	      g.setColor (0x99cccc);
	      if (leftHanded == 0) {
	        // The ranking key is drawn only when a ranking exists.
	        if (rankPage >= 0)
	          g.drawString ("排行榜", 2, screenHeight - 2, 36);
	        g.drawString ("返回游戏", screenWidth - 2, screenHeight - 2, 40);
	      } else {
	        g.drawString ("返回游戏", 2, screenHeight - 2, 36);
	        if (rankPage >= 0)
	          g.drawString ("排行榜", screenWidth - 2, screenHeight - 2, 40);
	      }
	      break;

	    case 4: // '\004'
	    case 5: // '\005'
	      drawScrollbar (g);
	      g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
	      // States 4 and 5 draw from the top, shifted up by scrollOffset.
	      layout.draw (g, 4, lineHeight + 4 - scrollOffset);
	      g.setClip (0, screenHeight - lineHeight, screenWidth, lineHeight);
	      g.setColor (0x99cccc);
	      if (state == 4) {
	        if (leftHanded == 0)
	         g.drawString ("返回游戏", screenWidth - 2, screenHeight - 2, 40);
	        else
	          g.drawString ("返回游戏", 2, screenHeight - 2, 36);
	      } else
      if (leftHanded == 0) {
          g.drawString ("发送", 2, screenHeight - 2, 36);
          g.drawString ("取消", screenWidth - 2, screenHeight - 2, 40);
        } else {
          g.drawString ("取消", 2, screenHeight - 2, 36);
          g.drawString ("发送", screenWidth - 2, screenHeight - 2, 40);
        }
        break;

	    case 6: // '\006'
	      g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
	      layout.draw (g, 4, lineHeight + 4 - scrollOffset);
	      drawScrollbar (g);
	      g.setClip (0, screenHeight - lineHeight, screenWidth, lineHeight);
	      g.setColor (0x99cccc);
	      if (leftHanded == 0) {
	        g.drawString ("连接", 2, screenHeight - 2, 36);
	        g.drawString ("返回游戏", screenWidth - 2, screenHeight - 2, 40);
	      } else {
	        g.drawString ("返回游戏", 2, screenHeight - 2, 36);
	        g.drawString ("连接", screenWidth - 2, screenHeight - 2, 40);
	      }
	      break;

      case 10: // '\n'
       	drawRanking (g);
        break;

      case 7: // '\007'
        // Divider lines stop short of the scrollbar column when the content scrolls.
        int lineWidth = contentHeight <= viewHeight ? screenWidth - 8 : screenWidth - 16;
	      g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
        g.setColor (0xffff00);
      	// Everything in the catalog view moves up by scrollOffset, the title included.
      	int y=  lineHeight + 4 - scrollOffset;
        g.drawString (catalog.getTitle (catalogIndex), 6, y + 1, 20);
       	y+=lineHeight;
        g.setColor (0x99cccc);
        g.fillRect (4, y, lineWidth, 1);
        g.setColor (0xffff00);
        if (previewImage != null) {
          g.drawString ("参考图片", 6, y + 1, 20);
         	y+= lineHeight + 2;
          g.drawImage (previewImage, 6, y + 1, 20);
         	y+= previewImage.getHeight () + 2;
	        g.setColor (0x99cccc);
	        g.fillRect (4, y, lineWidth, 1);
          g.setColor (0xffff00);
        }
        g.drawString ("游戏简介", 6, y + 1, 20);
       	y+= lineHeight + 2;
	      layout.draw (g, 4, y);
	      drawScrollbar (g);
	      g.setClip (0, screenHeight - lineHeight, screenWidth, lineHeight);
	      g.setColor (0x99cccc);
	      if (catalog.getCount () > 1) {
	        // A page indicator such as 2/5, shown only when there is more than one entry.
	        String page = "" + (catalogIndex + 1) + '/' + catalog.getCount ();
	        font.stringWidth (page);
	      	g.drawString (page, screenWidth >> 1, screenHeight - 2, 33);
	      }
	      if (leftHanded == 0) {
	        g.drawString ("下载", 2, screenHeight - 2, 36);
	         g.drawString ("返回游戏", screenWidth - 2, screenHeight - 2, 40);
	      } else {
	        g.drawString ("返回游戏", 2, screenHeight - 2, 36);
	        g.drawString ("下载", screenWidth - 2, screenHeight - 2, 40);
	      }
	      break;
    }
  }

	protected final void keyPressed (int keyCode)
  {
    // Soft keys are stored as their raw codes and all other keys are mapped through getGameAction.
    // handleKeyAction later consumes and clears action.
    if (keyCode == leftKeyCode || keyCode == rightKeyCode) {
      action = keyCode;
      return;
    } else {
      action = getGameAction (keyCode);
      return;
    }
  }

  protected final void keyReleased (int keyCode)
  {

    // Maps the released key the same way keyPressed does, so it can be compared with heldAction.
    // Releasing the held key sets scrollSpeed to -1, which updateScroll turns into 0 on the next
    // tick, so scrolling stops at once.
    if (keyCode != leftKeyCode && keyCode != rightKeyCode)
      keyCode = getGameAction (keyCode);
    if (keyCode == heldAction) {
      heldAction = -1;
      scrollSpeed = -1;
    }
  }

  protected final void pointerDragged (int x, int y)
  {
    // Only records the position; handleDrag applies the movement on the next tick.
    pointerX = x;
    pointerY = y;
  }


  protected final void pointerPressed (int x, int y)
  {
    // taps on the bottom bar act as the soft keys
    if (y >= screenHeight - lineHeight)
      if (x <= leftKeyWidth + 8)
        if (leftHanded != 0)
          action = rightKeyCode;
        else
          action = leftKeyCode;
      else
      if (x >= (screenWidth - rightKeyWidth) - 8)
        if (leftHanded == 0)
          action = rightKeyCode;
        else
          action = leftKeyCode;
    // The press point also becomes the drag origin for handleDrag.
    pointerX = x;
    pointerY = y;
    pressX = x;
    pressY = y;
  }

  protected final void pointerReleased (int x, int y)
  {
    // Leaves a fling of twice the last unconsumed vertical drag, because the shift binds looser
    // than the subtraction. With pressY 200 and pointerY 180, scrollSpeed becomes 40, and the
    // content then moves by 40, 38, 36 and so on.
    if (contentHeight > viewHeight)
      scrollSpeed = pressY - pointerY << 1;
    pointerX = pointerY = pressX = pressY = -1;
    heldAction = -1;
  }

  private void drawScrollbar (Graphics g)
  {
    // No bar is drawn when everything fits.
    if (contentHeight <= viewHeight)
      return;
    else
    {
      g.setClip (0, 0, screenWidth, screenHeight);
      g.setColor (0x99cccc);
      // The track spans the scrolling area in the 4-pixel column at screenWidth - 8.
      g.drawRect (screenWidth - 8, screenHeight - lineHeight - 4 - viewHeight, 4, viewHeight);
      // Thumb position and length are scaled by viewHeight / contentHeight. With viewHeight 200,
      // contentHeight 400 and scrollOffset 100, the thumb starts 50 pixels down and is 101 pixels
      // long.
      g.fillRect (screenWidth - 8, (screenHeight - lineHeight - 4 - viewHeight) + scrollOffset * viewHeight / contentHeight, 4, viewHeight * viewHeight / contentHeight + 1);
      return;
    }
  }

  private void loadData ()
  {
          int size=0;
          // Any exception in the reads below leaves dataText null.
          dataText = null;
          try{
            // first pass counts the bytes, second pass reads them
            InputStream in = getClass().getResourceAsStream("/soco.bin");
            while(in.read()!= -1) size++;
            in.close();
            byte bytes[] = new byte[size];
            new DataInputStream(in = getClass().getResourceAsStream("/soco.bin")).readFully (bytes);
            in.close();
            dataText =  new String(bytes, "UTF-8");
          }catch(Exception e){}
  }

  public static String findValue(String key)
  {
     		int valueStart=0;
        int valueEnd =0;
        if(dataText != null && key != null){
          // indexOf takes the first occurrence anywhere in the text, so a key also matches inside
          // a longer key that appears earlier.
          if((valueStart = dataText.indexOf(key)) < 0) return "";
          // the value starts one character after the key and runs to the line end
          valueStart += key.length() + 1;
          // For the text "k=v\r\n" and the key "k", valueStart is 2, valueEnd is 3 and the result
          // is "v". Without a following CRLF, the value runs to the end of the text.
          if((valueEnd = dataText.indexOf("\r\n", valueStart)) <= 0) valueEnd = dataText.length();
          if(valueStart == valueEnd)
           return "";
          else
           return dataText.substring(valueStart, valueEnd).trim();
        }
        else return "";
  }

  private void updateScroll ()
  {
    // A held UP or DOWN scrolls one row per tick; otherwise a fling decays by 2 per tick toward 0.
    if (heldAction == UP)
      scrollSpeed = -lineHeight;
    else
    if (heldAction == DOWN)
      scrollSpeed = lineHeight;
    else
    if (scrollSpeed > 0)
      scrollSpeed = Math.max (0, scrollSpeed - 2);
    else
    if (scrollSpeed < 0)
      scrollSpeed = Math.min (0, scrollSpeed + 2);
    // The new offset is clamped between 0 and contentHeight - viewHeight.
    if (scrollSpeed < 0)
      scrollOffset = Math.max (0, scrollOffset + scrollSpeed);
    else
    if (scrollSpeed > 0)
      scrollOffset = Math.min (contentHeight - viewHeight, scrollOffset + scrollSpeed);
  }

  private void handleDrag ()
  {
    // Nothing happens when the pointer has not moved since the last consumed point, or when pressX
    // is -1 (no press, or a swipe already used).
    if (pointerX == pressX && pointerY == pressY || pressX < 0)
      return;
    // Vertical movement wins when it is larger than horizontal movement.
    if (Math.abs (pressY - pointerY) > Math.abs (pressX - pointerX))
    {
      if (contentHeight > viewHeight) {
        // Dragging upward moves the content up: a press at 150 with the pointer now at 130 adds 20
        // to scrollOffset.
        if (pointerY < pressY)
          scrollOffset = Math.min (contentHeight - viewHeight, scrollOffset + (pressY - pointerY));
        else
        if (pointerY > pressY)
          scrollOffset = Math.max (0, scrollOffset + (pressY - pointerY));
        // Resetting startTime holds off the catalog rotation while dragging. Moving the origin
        // means the next tick applies only new movement.
        startTime = nowTime;
        pressX = pointerX;
        pressY = pointerY;
      }
    } else
    if (Math.abs (pressX - pointerX) >= dragThreshold)
    {
      // a horizontal swipe acts as left/right
      if (pointerX < pressX)
        action = LEFT;
      else
        action = RIGHT;
      // Setting pressX to -1 makes one swipe yield exactly one action until the next press.
      pressX = -1;
    }
  }

  private void setBackState ()
  {
    // Only the back key's tap zone is resized; the other width keeps its previous value.
    if (leftHanded == 0)
      rightKeyWidth = font.stringWidth ("返回游戏");
    else
      leftKeyWidth = font.stringWidth ("返回游戏");
    state = 4;
  }

  private void setSendState ()
  {
    // Sizes the send and cancel tap zones, then enters state 5.
    if (leftHanded == 0) {
      leftKeyWidth = font.stringWidth ("发送");
      rightKeyWidth = font.stringWidth ("取消");
    } else {
      leftKeyWidth = font.stringWidth ("取消");
      rightKeyWidth = font.stringWidth ("发送");
    }
    state = 5;
  }

  private void setRankState ()
  {
    // Sizes the ranking and back tap zones, then enters state 9.
    if (leftHanded == 0) {
      leftKeyWidth = font.stringWidth ("排行榜");
      rightKeyWidth = font.stringWidth ("返回游戏");
    } else {
      leftKeyWidth = font.stringWidth ("返回游戏");
      rightKeyWidth = font.stringWidth ("排行榜");
    }
    state = 9;
  }

	public final void commandAction (Command command, Displayable displayable)
  {
    if (command == okCommand) {
      // Inserts the name and score on rankPage, which submitScore set to 0, and keeps the returned
      // row so that drawRanking highlights it.
      submittedRow = rankings.insert (rankPage, nameField.getString (), score);
      transcript = "> ";
      currentText = "恭喜你荣登积分榜。";
      layout.setText (transcript + "%c0%" + currentText + "%c%");
      scrollOffset = 0;
      setRankState ();
      // The form objects are released after use; submitScore builds new ones each time.
      nameForm.deleteAll ();
      nameField = null;
      nameForm = null;
      okCommand = null;
     	display.setCurrent (this);
    }
  }

  private void layoutRanking ()
  {
    // Each column is as wide as its widest value or its header.
    int rankWidth = font.stringWidth ("排名");
    int scoreWidth = font.stringWidth ("积分");
    int nameWidth = font.stringWidth ("姓名");
    rankRows = rankings.getRows (rankPage);
    contentHeight = (rankRows.length >> 1) * lineHeight;
    int lineWidth = contentHeight <= viewHeight ? screenWidth - 8 : screenWidth - 16;
    // Rank numbers run from 1 up to the pair count.
    for (int n = rankRows.length >> 1; n > 0; n--)
      rankWidth = Math.max (rankWidth, font.stringWidth ("" + n));

    for (int n = rankRows.length - 2; n >= 0; n -= 2)
      if (rankRows[n] != null)
        scoreWidth = Math.max (scoreWidth, font.stringWidth (rankRows[n]));

    for (int n = rankRows.length - 1; n >= 0; n -= 2)
      if (rankRows[n] != null)
        nameWidth = Math.max (nameWidth, font.stringWidth (rankRows[n]));

    // The leftover width is split into two equal gaps of at least 2 pixels; the whole remainder is
    // halved because the shift binds looser than the subtraction. For lineWidth 232 and widths 24,
    // 30 and 40, the gap is 69, which gives centres of 16, 112 and 216.
    int gap = Math.max (2, ((lineWidth - rankWidth) - scoreWidth) - nameWidth >> 1);
    rankColX = 4 + (rankWidth >> 1);
    scoreColX = (4 + rankWidth) + gap + (scoreWidth >> 1);
    nameColX = ((4 + rankWidth) + scoreWidth) + (gap << 1) + (nameWidth >> 1);
    scrollOffset = 0;
        // Sets the same tap zones as setRankState but leaves state for the caller to set.
        if (leftHanded == 0) {
      leftKeyWidth = font.stringWidth ("排行榜");
      rightKeyWidth = font.stringWidth ("返回游戏");
    } else {
      leftKeyWidth = font.stringWidth ("返回游戏");
      rightKeyWidth = font.stringWidth ("排行榜");
    }
  }

  private void drawRanking (Graphics g)
  {
  	int lineWidth = contentHeight <= viewHeight ? screenWidth - 8 : screenWidth - 16;
    g.setClip (4, lineHeight + 4, screenWidth - 8, viewHeight);
    g.setColor (0xffff00);
    int y = lineHeight + 4;
    g.drawString (rankings.getTitle (rankPage), screenWidth >> 1, y + 1, 17);
    y += lineHeight;
    g.setColor (0x99cccc);
    g.fillRect (4, y, lineWidth, 1);
    g.setColor (0xffff00);
    g.drawString ("排名", rankColX, y + 1, 17);
    g.drawString ("积分", scoreColX, y + 1, 17);
    g.drawString ("姓名", nameColX, y + 1, 17);
    g.setColor (0x99cccc);
    g.fillRect (4, y + lineHeight, lineWidth, 1);
    // Rows scroll by scrollOffset while the title and header above them stay fixed.
    y -= scrollOffset;
    // The clip starts below the header row, so scrolled rows pass under it.
    g.setClip (4, lineHeight * 3 + 4, screenWidth - 8, viewHeight);
    if (rankRows != null)
    {
      // rows hold score/name pairs, best entry last
      for (int row = (rankRows.length >> 1) - 1; row >= 0; row--)
      {

        y += lineHeight;
        // Storage row maps to display rank pairs - row, and the highlight compares the zero-based
        // display position: with 10 pairs, row 9 is rank 1 at position 0.
        if ((rankRows.length >> 1) - 1 - row == submittedRow)
          g.setColor (0xffff00);
        else
          g.setColor (0x99cccc);
        // An empty slot (null score) draws nothing but still takes up a row.
        if (rankRows[row << 1] != null)
        {
          g.drawString ("" + ((rankRows.length >> 1) - row), rankColX, y + 1, 17);
          g.drawString (rankRows[row << 1], scoreColX, y + 1, 17);
          if (rankRows[(row << 1) + 1] != null)
            g.drawString (rankRows[(row << 1) + 1], nameColX, y + 1, 17);
        }
      }

    }
    drawScrollbar (g);
    g.setClip (0, screenHeight - lineHeight, screenWidth, lineHeight);
    g.setColor (0x99cccc);
    if (rankings.getPageCount () > 1)
    {
      g.setColor (0x99cccc);
      String page = "" + (rankPage + 1) + '/' + rankings.getPageCount ();
      font.stringWidth (page);
      g.drawString (page, screenWidth >> 1, screenHeight - 2, 33);
    }
    if (leftHanded == 0)
      g.drawString ("返回游戏", screenWidth - 2, screenHeight - 2, 40);
    else
      g.drawString ("返回游戏", 2, screenHeight - 2, 36);
  }

 	static boolean isRunning(GameHall gamehall) {return gamehall.running;} 

	static byte getState(GameHall gamehall) {return gamehall.state;}

	static int getSelected(GameHall gamehall) {return gamehall.selected;}

	static PointStore getUploader(GameHall gamehall) {return gamehall.uploader;}

	static GameCanvas getEntry(GameHall gamehall) {return gamehall.entry;}

	static int clearSelected(GameHall gamehall, int ignored) { gamehall.selected = -1; return -1;} 

	/**
	 * Sets state back to 0 whatever the second argument is.
	 */
	static byte resetState(GameHall gamehall, byte ignored) { gamehall.state = 0; return 0;} 

	static Displayable getPrevious(GameHall gamehall) {return gamehall.savedScreen;} 

	static Display getDisplay(GameHall gamehall) {return gamehall.display;} 

	/**
	 * Ignores its argument; always clears running.
	 */
	static boolean clearRunning(GameHall gamehall, boolean ignored) { gamehall.running = false; return false;} 

	/**
	 * Consumes the recorded action once for the current state and clears it at the end. In each
	 * handled state, the right soft key sets state 2.
	 */
	static void handleKeyAction(GameHall gamehall) {
    switch (gamehall.state){
			case 6: // '\006'
	      gamehall.handleDrag ();
	      if (gamehall.action == gamehall.leftKeyCode) { 
					// The left key connects through the catalog and then ends the MIDlet.
					gamehall.catalog.connect ();
					gamehall.midlet.notifyDestroyed();
				} else
	      if (gamehall.action == gamehall.rightKeyCode) {
	        gamehall.state = 2;
	      } else
	      if (gamehall.contentHeight > gamehall.viewHeight) {
	        // Scroll keys are accepted only when the content overflows, as either a keypad code or
	        // a game action.
	        if (gamehall.action == KEY_NUM2 || gamehall.action == UP)
	          gamehall.heldAction = UP;
	         else
	        if (gamehall.action == KEY_NUM8 || gamehall.action == DOWN)
	          gamehall.heldAction = DOWN;
      	}
				break;

	    case 5: // '\005'
	      gamehall.handleDrag ();
	      if (gamehall.action == gamehall.leftKeyCode) {
          // Starts the upload and moves the confirmed text into the transcript. The clock set
          // below drives the 30-second timeout in state 3.
          gamehall.uploader.startLoad (gamehall.selected);
          gamehall.transcript += gamehall.currentText + "%n%> ";
          gamehall.currentText = null;
          gamehall.currentText = "正在发送...";
  				gamehall.layout.setText (gamehall.transcript + "%c0%" + gamehall.currentText + "%c%");
          gamehall.state = 3;
          gamehall.startTime = System.currentTimeMillis ();
          gamehall.nowTime = gamehall.startTime;
       } else
	      if (gamehall.action == gamehall.rightKeyCode) {
	        gamehall.state = 2;
	      	} else
	      if (gamehall.contentHeight > gamehall.viewHeight) {
	        if (gamehall.action == KEY_NUM2 || gamehall.action == UP)
	          gamehall.heldAction = UP;
	        else
	        if (gamehall.action == KEY_NUM8 || gamehall.action == DOWN)
					  gamehall.heldAction = DOWN;
					} 
	      break;

	    case 4: // '\004'
	      gamehall.handleDrag ();
	      if (gamehall.action == gamehall.rightKeyCode) {
	        gamehall.state = 2;
	      	} else 
	      if (gamehall.contentHeight > gamehall.viewHeight) {
	        if (gamehall.action == KEY_NUM2 || gamehall.action == UP)
	          gamehall.heldAction = UP;
	        else
	        if (gamehall.action == KEY_NUM8 || gamehall.action == DOWN)
	          gamehall.heldAction = DOWN;
	      } 
	      break;

	    case 7: // '\007'
        gamehall.handleDrag ();
        if (gamehall.action == gamehall.leftKeyCode) {
          // The left key downloads the shown entry and then ends the MIDlet.
          gamehall.catalog.download (gamehall.catalogIndex);
          gamehall.midlet.notifyDestroyed ();
        } else
        if (gamehall.action == gamehall.rightKeyCode) {
          gamehall.previewImage = null;
          gamehall.state = 2;
        } else
        if (gamehall.action == KEY_NUM6 || gamehall.action == RIGHT || gamehall.action == KEY_NUM4 || gamehall.action == LEFT) {
          if (gamehall.catalog.getCount () > 1){
	          if (gamehall.action == KEY_NUM6 || gamehall.action == RIGHT)
	            gamehall.catalogIndex = (gamehall.catalogIndex + 1) % gamehall.catalog.getCount ();
	          else
	          if (gamehall.action == KEY_NUM4 || gamehall.action == LEFT)
	            gamehall.catalogIndex = (gamehall.catalogIndex + gamehall.catalog.getCount () - 1) % gamehall.catalog.getCount ();
	          gamehall.currentText = gamehall.catalog.getDescription (gamehall.catalogIndex);
	          // Rebuilds the entry the same way showCatalog does, after clearing the layout.
	          gamehall.layout.clear ();
	          gamehall.layout.setSize (gamehall.screenWidth - 8, gamehall.viewHeight);
	          gamehall.layout.setText (gamehall.currentText);
	          gamehall.previewImage = null;
	          gamehall.previewImage = GameCatalog.getImage (gamehall.catalogIndex);
	          gamehall.contentHeight = gamehall.layout.getTextHeight () + (gamehall.lineHeight << 1);
	          if (gamehall.previewImage != null)
	            gamehall.contentHeight += gamehall.lineHeight + 4 + gamehall.previewImage.getHeight ();
	          if (gamehall.contentHeight > gamehall.viewHeight) {
	            gamehall.contentHeight -= gamehall.layout.getTextHeight ();
	            gamehall.layout.setSize (gamehall.screenWidth - 16, gamehall.viewHeight);
	            gamehall.contentHeight += gamehall.layout.getTextHeight ();
	          }
	          // Restarts the rotation clock and returns to the top of the new entry.
	          gamehall.startTime = gamehall.nowTime;
	        	gamehall.scrollOffset = 0;
	          gamehall.scrollSpeed = 0;
	        }
        } else
	      if (gamehall.contentHeight > gamehall.viewHeight) {
	        if (gamehall.action == KEY_NUM2 || gamehall.action == UP)
	          gamehall.heldAction = UP;
	        else
	        if (gamehall.action == KEY_NUM8 || gamehall.action == DOWN)
	          gamehall.heldAction = DOWN;
	      } 
	      break;

	    case 9: // '\t'
	      // The left key works only when a ranking exists, and viewHeight is recomputed for the
	      // table's fixed header rows.
	      if (gamehall.action == gamehall.leftKeyCode && gamehall.rankPage >= 0) {
	        gamehall.viewHeight = gamehall.screenHeight - (gamehall.lineHeight << 2) - 8;
	        gamehall.layoutRanking ();
	        gamehall.state = 10;
	      } else
	      if (gamehall.action == gamehall.rightKeyCode)
	        gamehall.state = 2;
	      break;

	    case 10: // '\n'
	      gamehall.handleDrag ();
	      if (gamehall.action == KEY_NUM6 || gamehall.action == RIGHT || gamehall.action == KEY_NUM4 || gamehall.action == LEFT) {
	        if (gamehall.rankings.getPageCount () > 1) {
	          if (gamehall.action == KEY_NUM6 || gamehall.action == RIGHT)
	            gamehall.rankPage = (gamehall.rankPage + 1) % gamehall.rankings.getPageCount ();
	          else
	          if (gamehall.action == KEY_NUM4 || gamehall.action == LEFT)
	            gamehall.rankPage = (gamehall.rankPage + gamehall.rankings.getPageCount () - 1) % gamehall.rankings.getPageCount ();
	          // The highlight belongs only to the page where the score was inserted.
	          gamehall.submittedRow = -1;
	          gamehall.layoutRanking ();
	          gamehall.scrollOffset = 0;
	        }
	      } else
	      if (gamehall.action == gamehall.rightKeyCode) {
	        gamehall.state = 2;
	        } else
	      if (gamehall.contentHeight > gamehall.viewHeight) {
	        if (gamehall.action == KEY_NUM2 || gamehall.action == UP)
	          gamehall.heldAction = UP;
	        else
	        if (gamehall.action == KEY_NUM8 || gamehall.action == DOWN)
	          gamehall.heldAction = DOWN;
	      } 
	      break;
		}
		// Clearing action here means each press is handled once, even when the state had no use
		// for it.
		gamehall.action = -1;
	} 

	static void updateState(GameHall gamehall) {
    switch (gamehall.state){
			case 3: // '\003'
      long previous = gamehall.nowTime;
      gamehall.nowTime = System.currentTimeMillis ();
      // a long pause between ticks does not count toward the timeout
      if (gamehall.nowTime - previous >= 1000L)
        gamehall.startTime += gamehall.nowTime - previous;
			// While loading, the send gives up after 30 seconds of counted time.
			if (gamehall.uploader.isLoading ()) {
        if (gamehall.nowTime - gamehall.startTime >= 30000L) {
          gamehall.uploader.stopWorker ();
          gamehall.transcript += "%c1%" + "连接超时，请检查网络" + "%c%";
          gamehall.layout.setText (gamehall.transcript);
          gamehall.transcript = null;
          gamehall.currentText = null;
          gamehall.setBackState ();
        }
      } else {
      // Once loading stops, a true PointStore.busy is treated as a completed send. A getCount of
      // zero for the point ends the flow; otherwise the next step is offered in the send state
      // again.
      if (PointStore.busy) {
        if (gamehall.uploader.getCount (gamehall.selected) == 0) {
          gamehall.transcript += "%c0%" + "发送完毕，请返回游戏" + "%c%";
          gamehall.layout.setText (gamehall.transcript);
          gamehall.transcript = null;
          gamehall.currentText = null;
          gamehall.setBackState ();
        } else {
          gamehall.transcript += "发送成功。%n%> ";
          gamehall.currentText = null;
          gamehall.currentText = gamehall.uploader.describePoint (gamehall.selected) + "是否继续？";
          gamehall.layout.setText (gamehall.transcript + "%c0%" + gamehall.currentText + "%c%");
          gamehall.setSendState();
        }
      } else {
				// Otherwise the failure is shown with lastError appended, and the view returns to
				// state 4.
				gamehall.transcript += "%c1%" + "发送失败，请检查网络（" + PointStore.lastError + "）" + "%c%";
        gamehall.layout.setText (gamehall.transcript);
        gamehall.transcript = null;
        gamehall.currentText = null;
        gamehall.setBackState ();
      }
			
      // stopWorker runs after every outcome reached once loading has stopped.
      gamehall.uploader.stopWorker ();
      }
      // In state 3 the text is rewrapped and measured again on every tick.
      gamehall.contentHeight = gamehall.layout.getTextHeight ();
      if (gamehall.contentHeight > gamehall.viewHeight) {
        gamehall.layout.setSize (gamehall.screenWidth - 16, gamehall.viewHeight);
        gamehall.contentHeight = gamehall.layout.getTextHeight ();
      }
      // Scrolls to the bottom so the latest transcript line is visible.
      gamehall.scrollOffset = Math.max (0, gamehall.contentHeight - gamehall.viewHeight);
			return;

			case 4: // '\004'
		    // States 4, 5, 6 and 10 only advance scrolling.
		    gamehall.updateScroll ();
        	return;

	    case 5: // '\005'
	      gamehall.updateScroll ();
	        	return;

	    case 6: // '\006'
	      gamehall.updateScroll ();
           	return;

	    case 7: // '\007'
	      gamehall.nowTime = System.currentTimeMillis ();
	      gamehall.updateScroll ();
	      // Any scroll motion restarts the clock, so rotation waits for five seconds without
	      // scrolling.
	      if (gamehall.scrollSpeed != 0)
	        gamehall.startTime = gamehall.nowTime;
	      // the catalog advances to the next entry every five seconds
	      if (gamehall.catalog.getCount () > 1 && gamehall.nowTime - gamehall.startTime >= 5000L) {
	        gamehall.startTime = gamehall.nowTime;
	        // Moves to the next entry, wrapping from the last back to the first.
	        gamehall.catalogIndex = (gamehall.catalogIndex + 1) % gamehall.catalog.getCount ();
	        gamehall.currentText = gamehall.catalog.getDescription (gamehall.catalogIndex);
	        gamehall.layout.setSize (gamehall.screenWidth - 8, gamehall.viewHeight);
	        gamehall.layout.setText (gamehall.currentText);
	        gamehall.previewImage = null;
	        gamehall.previewImage = GameCatalog.getImage (gamehall.catalogIndex);
	        gamehall.contentHeight = gamehall.layout.getTextHeight () + (gamehall.lineHeight << 1);
	        if (gamehall.previewImage != null)
	          gamehall.contentHeight += gamehall.lineHeight + 4 + gamehall.previewImage.getHeight ();
	        if (gamehall.contentHeight > gamehall.viewHeight) {
	          gamehall.contentHeight -= gamehall.layout.getTextHeight ();
	          gamehall.layout.setSize (gamehall.screenWidth - 16, gamehall.viewHeight);
	          gamehall.contentHeight += gamehall.layout.getTextHeight ();
	        }
	        gamehall.scrollOffset = 0;
	      }
        	return;

      case 10: // '\n'
      gamehall.updateScroll ();
        	return;
		}
  }
}
