import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player dies on a stage: the revive offer (60), then the death (42) and the game-over menu (44), which continues in the city or quits to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest
{
  /** Loads stage level 3 (the world map's keys are tested in LevelLoadTest) and lets its enemies beat the weakened player. */
  private static void dieOnAStage()
  {
    Game.loadLevel(3);
    die();
  }

  /** The player's death shows the revive offer (60). */
  private static void die()
  {
    Sprite p = Game.player();
    Game.dieBesideAnEnemy(60);
    assertEquals(0, p.hp);
    Game.waitForState(60);
  }

  @Test
  public void a_dyingOnAStageOffersARevival()
  {
    Game.newGame();
    dieOnAStage();
    // too little money: the offer stays
    PlayerData.money = 19999;
    Game.press(Game.LEFT_SOFT);
    assertTrue(BillingTest.message(), BillingTest.message().endsWith("不够"));
    assertEquals(60, GameCanvas.game.currentState);
    assertEquals(19999, PlayerData.money);
    // a key closes the message; enough money: back in play at full health, the money taken
    Game.press(Game.LEFT_SOFT);
    PlayerData.money = 25000;
    Game.press(Game.LEFT_SOFT);
    Game.waitForState(41);
    assertEquals(PlayerData.maxHp[0], Game.player().hp);
    // 20000 taken; an enemy beaten since may have dropped its coins
    assertTrue("" + PlayerData.money, PlayerData.money >= 5000 && PlayerData.money < 6000);
    // declined: the death goes on to the game-over menu
    die();
    Game.press(Game.RIGHT_SOFT);
    Game.waitForState(44);
  }

  @Test
  public void b_continueReloadsTheCity()
  {
    Game.press(Canvas.KEY_NUM5);
    Game.waitForPlay(0);
    assertEquals(0, Game.player().type);
    // the city lets the next level take the player afresh, at full health
    assertNull(PlayerData.mainEntity);
  }

  @Test
  public void c_quitLeavesForTheTitle()
  {
    dieOnAStage();
    Game.press(Game.RIGHT_SOFT);
    Game.waitForState(44);
    Game.press(Canvas.KEY_NUM8);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-6);
    assertFalse(GameCanvas.inGame);
  }
}
