import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The hall's ranking: the title's table (option 9) and a challenge score (battle state 61) entered by name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest
{
  @Test
  public void a_theTitlesRankingShowsAnEmptyTable()
  {
    Game.toTitle();
    TitleMenuTest.select(TitleMenuTest.RANKING);
    Game.press(Game.LEFT_SOFT);
    BillingTest.waitForHall(10);
    String[] rows = (String[]) BillingTest.get(GameCanvas.chooser, "rankRows");
    assertEquals(20, rows.length);
    assertNull(rows[19]);
    backToTitle();
  }

  @Test
  public void b_aQualifyingScoreIsNamedAndRanked()
  {
    submit(500, "甲");
    submit(800, "乙");
    submit(600, "丙");
    assertTrue(BillingTest.hallText(), BillingTest.hallText().contains("恭喜你荣登积分榜。"));
    assertEquals(1, ((Integer) BillingTest.get(GameCanvas.chooser, "submittedRow")).intValue());
    // The ranking key opens the table: best last, 丙 second.
    BillingTest.hallKey(Game.LEFT_SOFT);
    BillingTest.waitForHall(10);
    String[] rows = (String[]) BillingTest.get(GameCanvas.chooser, "rankRows");
    assertEquals("800", rows[18]);
    assertEquals("乙", rows[19]);
    assertEquals("600", rows[16]);
    assertEquals("丙", rows[17]);
    assertEquals("500", rows[14]);
    BillingTest.hallKey(Game.RIGHT_SOFT);
    waitForGame();
  }

  @Test
  public void c_scoresOutsideTheRangeDoNotQualify()
  {
    toScore(0);
    BillingTest.waitForHall(9);
    assertTrue(BillingTest.hallText(), BillingTest.hallText().contains("很遗憾这次没有打破记录"));
    BillingTest.hallKey(Game.RIGHT_SOFT);
    waitForGame();
    toScore(1025);
    BillingTest.waitForHall(9);
    assertTrue(BillingTest.hallText(), BillingTest.hallText().contains("很遗憾这次没有打破记录"));
    BillingTest.hallKey(Game.RIGHT_SOFT);
    waitForGame();
  }

  @Test
  public void d_theTableOutlivesARestart()
  {
    RankingStore store = new RankingStore(MIDletBridge.getCurrentMIDlet());
    store.init(new String[] {"排行榜"}, 1, 1024);
    String[] rows = store.getRows(0);
    assertEquals("乙", rows[19]);
    assertEquals("丙", rows[17]);
    assertEquals("甲", rows[15]);
    assertNull(rows[13]);
    assertEquals(3, store.insert(0, "丁", 100));
  }

  /** The end of a challenge (state 61) shows the score; OK submits it. */
  static void toScore(int score)
  {
    if (GameCanvas.screenId != -7) {
      // From the title: a new game.
      TitleMenuTest.select(0);
      Game.press(Game.LEFT_SOFT);
      for (int i = 0; i < 30 && GameCanvas.screenId != -7; i++) {
        Game.press(Game.RIGHT_SOFT);
      }
    }
    else {
      // Back from the hall, the challenge's end goes on to the game-over menu (42, then 44).
      Game.waitForState(44);
    }
    Game.waitForState(GameCanvas.game.currentState == 44 ? 44 : 41);
    BattleMenu.resultStats[2] = score;
    GameCanvas.game.newState = 61;
    Game.waitForState(61);
    Game.press(Game.LEFT_SOFT);
  }

  static void submit(int score, String name)
  {
    toScore(score);
    // State 8: the hall's name form is shown.
    Game.waitFor("the name form", new Game.Condition()
    {
      public boolean holds()
      {
        return BillingTest.current() instanceof Form && ((Byte) BillingTest.get(GameCanvas.chooser, "state")).intValue() == 8;
      }
    }, 10000);
    Form form = (Form) BillingTest.current();
    ((TextField) BillingTest.get(GameCanvas.chooser, "nameField")).setString(name);
    GameCanvas.chooser.commandAction((Command) BillingTest.get(GameCanvas.chooser, "okCommand"), form);
    BillingTest.waitForHall(9);
    if (!name.equals("丙")) {
      BillingTest.hallKey(Game.RIGHT_SOFT);
      waitForGame();
    }
  }

  /** Back from a hall page that the title opened, to the title. */
  static void backToTitle()
  {
    BillingTest.hallKey(Game.RIGHT_SOFT);
    waitForGame();
    // The title was left for the hall, so the game waits on its pause screen for a key.
    Game.waitForScreen(-10);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(-6);
  }

  /** Back from the hall. After a challenge score the game goes on to its end (42, then 44) by itself. */
  static void waitForGame()
  {
    Game.waitFor("the game canvas", new Game.Condition()
    {
      public boolean holds()
      {
        return BillingTest.current() == Game.canvas();
      }
    }, 5000);
  }
}
