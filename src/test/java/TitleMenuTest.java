/*
 * Drives the running game through its title screen with simulated key presses, and the tests run
 * in name order because each one starts where the previous one left the game. The first test
 * starts the game, watches the logos and the opening level, and skips to the title (screen -6).
 * Later tests turn the carousel with keys 4 and 6 and open help, about, volume and exit. The
 * helpers read private GameCanvas fields such as mainMenuIndex by reflection, and pixel samples
 * the emulator's display image.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Jobs 1, 2, 4 (no save), 6, 7 and 8: the logos, the title carousel, help, about, volume and the exit dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
  /** The title options in carousel order: new, continue, challenge, more games, catalog, ranking, help, volume, about, exit. */
  static final int CATALOG = 4, RANKING = 5, HELP = 6, VOLUME = 7, ABOUT = 8, EXIT = 9;

  @Test
  public void a_logosShowOnWhiteThenSkipOpeningToTitle()
  {
    Game.start();
    Game.waitForScreen(-2);
    Game.waitFor("logo frame 15", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == -2 && GameCanvas.fadeCounter >= 15;
      }
    }, 5000);
    // At logo frame 15 the sampled corner must still be pure white, which shows the logo screen
    // has not started fading out.
    assertEquals("the logo screen is drawn on white, not faded out", 0xffffff, pixel(5, 5));
    Game.waitFor("the opening level", new Game.Condition()
    {
      public boolean holds()
      {
        // Waits until level 200 runs in the gameplay screen (-7) with mode 1; the skip below must
        // then bring the mode back to 0.
        return GameCanvas.screenId == -7 && BattleMenu.currentLevel == 200 && GameTables.mode == 1;
      }
    }, 15000);
    Game.waitForState(41);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.inGame);
    assertEquals("the skip ends the letterbox mode", 0, GameTables.mode);
  }

  @Test
  public void b_carouselWrapsBothWays()
  {
    // The carousel starts on option 0, and 4 from there wraps to EXIT (9); two presses of 6 then
    // go 9, 0, 1.
    assertEquals(0, index());
    Game.press(Canvas.KEY_NUM4);
    assertEquals(EXIT, index());
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    assertEquals(1, index());
  }

  @Test
  public void c_continueAndChallengeWithoutSaveOnlyShowMessage()
  {
    // The carousel is on continue (1) here; 6 then moves it to challenge (2). Both the current and
    // the next screen must stay -6, so no change of screen is queued.
    Game.press(Game.LEFT_SOFT);
    assertTrue(MessageBox.isShowing());
    Game.press(Canvas.KEY_NUM5);
    assertFalse("a key closes the box", MessageBox.isShowing());
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    assertTrue(MessageBox.isShowing());
    Game.press(Canvas.KEY_NUM5);
    assertEquals(-6, GameCanvas.screenId);
    assertEquals(-6, GameCanvas.nextScreen);
  }

  @Test
  public void d_helpPagesWrapAndBackReturns()
  {
    select(HELP);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(1);
    // the help page is titled by the help option's label, as the pause menu names it
    assertEquals(Strings.pauseMenuItems[2], Strings.menuLabels[((byte[]) field("mainMenuOptions"))[HELP]]);
    GameCanvas c = Game.canvas();
    int pages = GameCanvas.textBox.getPageCount();
    assertTrue(pages > 1);
    // With pages pages, 4 from page 0 wraps to pages - 1, and 6 wraps on to 0 and then 1.
    Game.press(Canvas.KEY_NUM4);
    assertEquals("left from the first page shows the last", pages - 1, c.textScroll);
    Game.press(Canvas.KEY_NUM6);
    assertEquals(0, c.textScroll);
    Game.press(Canvas.KEY_NUM6);
    assertEquals(1, c.textScroll);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-6);
  }

  @Test
  public void e_aboutOpensAndBackReturns()
  {
    select(ABOUT);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(4);
    assertTrue(GameCanvas.textBox.getPageCount() >= 1);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-6);
  }

  @Test
  public void f_volumeStepsClampAndZeroTurnsSoundOff()
  {
    select(VOLUME);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(2);
    // Each press moves the volume by 2: 6, 8, 10, then stays clamped at 10. Six presses of 4 reach
    // 0 after five, and the sixth is clamped.
    GameCanvas.volume = 6;
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    assertEquals(10, GameCanvas.volume);
    for (int i = 0; i < 6; i++) {
      Game.press(Canvas.KEY_NUM4);
    }
    assertEquals(0, GameCanvas.volume);
    // Neither OK nor the right soft key leaves this screen.
    Game.press(Canvas.KEY_NUM5);
    Game.press(Game.RIGHT_SOFT);
    assertEquals("only the left soft key leaves", 2, GameCanvas.screenId);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.soundEnabled);
    select(VOLUME);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(2);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(-6);
    // From 0, one press of 6 gives 2, and a nonzero volume turns sound back on.
    assertEquals(2, GameCanvas.volume);
    assertTrue(GameCanvas.soundEnabled);
  }

  @Test
  public void g_exitAsksThenShowsEndImage()
  {
    // The first exit dialog (-8) is cancelled with the right soft key; the second one is
    // confirmed.
    select(EXIT);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-8);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-6);
    select(EXIT);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-8);
    assertFalse((Boolean) field("showEndScreen"));
    Game.press(Canvas.KEY_NUM5);
    assertTrue("the first confirm shows the end image", (Boolean) field("showEndScreen"));
    assertEquals(-8, GameCanvas.screenId);
    // The next confirm or back would end the MIDlet (and the emulator's JVM), so the test stops here.
  }

  /**
   * Presses 6 up to ten times, one full lap of the ten options, and fails with the current screen
   * id if the position is never reached.
   */
  static void select(int position)
  {
    for (int i = 0; i < 10 && index() != position; i++) {
      Game.press(Canvas.KEY_NUM6);
    }
    assertEquals("title option on screen " + GameCanvas.screenId, position, index());
  }

  private static int index()
  {
    return ((Integer) field("mainMenuIndex")).intValue();
  }

  /**
   * setAccessible lets private fields be read. Any reflection failure is rethrown unchecked, so a
   * renamed field fails the test at once.
   */
  static Object field(String name)
  {
    try {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(Game.canvas());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The alpha byte is masked off so results compare against plain 0xRRGGBB values.
   */
  static int pixel(int x, int y)
  {
    J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    BufferedImage img = (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
    return img.getRGB(x, y) & 0xffffff;
  }
}
