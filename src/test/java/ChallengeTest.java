import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenge mode from the title: level 101, each -3 exit opens after the kills and loads the next challenge level, and a death shows the kill score and ends in the game-over menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
  /** Walks up into the level's exit from just below it until another level loads. */
  private static void takeTheExit(int steps)
  {
    Game.walkUpInto(192, 56, steps);
  }

  private static int bonusCount()
  {
    return ((Integer) BillingTest.get(GameCanvas.game, "challengeKills")).intValue();
  }

  /** Beats a standing enemy and waits until a kill counts. */
  private static void beatAndCount(Sprite e)
  {
    final int counted = bonusCount();
    boolean standing = e.kind == 2 && e.hp > 0;
    Game.beat(e);
    if (standing && e.hp == 0) {
      Game.waitFor("the kill to count", new Game.Condition()
      {
        public boolean holds()
        {
          return bonusCount() > counted;
        }
      }, 5000);
    }
  }

  @Test
  public void a_theTitleStartsChallengeLevel101()
  {
    Game.toTitle();
    // a saved game (saving is tested with the pause menu)
    PlayerData.save();
    // a score left from an earlier run
    BattleMenu.resultStats[2] = 700;
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForPlay(101);
    assertTrue(GameTables.challengeActive);
    assertEquals(0, PlayerData.retryCount);
    // the run scores from 0 (the companion may have scored a kill already)
    assertTrue("" + BattleMenu.resultStats[2], BattleMenu.resultStats[2] < 700);
  }

  @Test
  public void b_theExitOpensAfterTheKillsAndLoadsTheNextLevels()
  {
    World w = GameCanvas.game.world;
    Sprite p = w.sprites[w.playerIndex];
    // no kills yet: the exit stays shut
    takeTheExit(5);
    assertEquals(101, BattleMenu.currentLevel);
    assertEquals(0, PlayerData.retryCount);
    // a beaten enemy comes back at its place, at full health, once its place is off screen
    final Sprite first = w.sprites[2];
    Game.beat(first);
    assertEquals(0, first.hp);
    p.posX = 350;
    Game.waitFor("the respawn", new Game.Condition()
    {
      public boolean holds()
      {
        return first.hp == first.maxHp && Math.abs(first.posX - 40) < 20 && Math.abs(first.posY - 100) < 20;
      }
    }, 5000);
    assertEquals("its next fall scores again", 1, first.lootPending);
    // a level-1 player needs 10 kills, 20 once the kills have raised it to level 2 (each counted before the next)
    for (int i = 0; i < w.spriteCount && bonusCount() < PlayerData.upgradeLevels[0] * 10; i++) {
      beatAndCount(w.sprites[i]);
    }
    Game.waitFor("the exit to open", new Game.Condition()
    {
      public boolean holds()
      {
        return ((Byte) BillingTest.get(GameCanvas.game, "challengeGoalMarked")).intValue() == 1;
      }
    }, 5000);
    assertTrue(PlayerData.upgradeLevels[0] * 10 <= bonusCount());
    takeTheExit(40);
    // the first retry loads level 101 again, the second 102
    Game.waitForPlay(101);
    assertEquals("the player at " + p.posX + ", " + p.posY, 1, PlayerData.retryCount);
    // (the kills are shown above: count them done)
    BillingTest.set(GameCanvas.game, "challengeKills", 100);
    takeTheExit(40);
    Game.waitForPlay(102);
    assertEquals(2, PlayerData.retryCount);
  }

  @Test
  public void c_aDeathShowsTheKillScoreForTheRanking()
  {
    final World w = GameCanvas.game.world;
    final Sprite p = w.sprites[w.playerIndex];
    // a kill scores by the enemy's rank: 1, 5 or 10
    Sprite enemy = null;
    for (int i = 0; i < w.spriteCount && enemy == null; i++) {
      if (w.sprites[i].kind == 2 && w.sprites[i].hp > 0 && w.sprites[i].rank > 0) {
        enemy = w.sprites[i];
      }
    }
    int score = BattleMenu.resultStats[2];
    int[] points = {0, 1, 5, 10};
    for (int i = 0; i < 30 && enemy.hp > 0; i++) {
      p.posX = enemy.posX - 25;
      p.posY = enemy.posY;
      p.direction = 1;
      Game.press(Canvas.KEY_NUM5);
    }
    final int scored = score + points[enemy.rank];
    Game.waitFor("the kill's score", new Game.Condition()
    {
      public boolean holds()
      {
        return BattleMenu.resultStats[2] >= scored;
      }
    }, 5000);
    // the death shows the score (61), and OK hands it to the hall's ranking
    Game.dieBesideAnEnemy(61);
    Game.waitForState(61);
    // (the companion may score more kills meanwhile)
    int total = BattleMenu.resultStats[2];
    assertTrue(total >= scored);
    assertTrue(((String) BillingTest.get(GameCanvas.game, "messageText")).contains("" + total));
    Game.press(Game.LEFT_SOFT);
    Game.waitFor("the hall", new Game.Condition()
    {
      public boolean holds()
      {
        return BillingTest.current() != Game.canvas();
      }
    }, 10000);
    assertEquals(total, ((Integer) BillingTest.get(GameCanvas.chooser, "score")).intValue());
    // named and ranked, back from the hall the death ends in the game-over menu, the player's unit dropped
    Game.waitFor("the name form", new Game.Condition()
    {
      public boolean holds()
      {
        return BillingTest.current() instanceof Form;
      }
    }, 10000);
    ((TextField) BillingTest.get(GameCanvas.chooser, "nameField")).setString("甲");
    GameCanvas.chooser.commandAction((Command) BillingTest.get(GameCanvas.chooser, "okCommand"), (Form) BillingTest.current());
    BillingTest.waitForHall(9);
    BillingTest.hallKey(Game.RIGHT_SOFT);
    Game.waitForState(44);
    assertNull(PlayerData.mainEntity);
  }
}
