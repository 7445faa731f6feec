import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels load (state 40 ends in 41) and the player walks them: the tutorial, the city, the world map, a stage, a stage's time limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadTest
{
  /** Holds a key down for some frames. */
  private static void hold(int key, int ms)
  {
    GameCanvas c = Game.canvas();
    c.keyPressed(key);
    Game.sleep(ms);
    c.keyReleased(key);
    Game.sleep(150);
  }

  /** Walks with a key until the level changes (an exit) or a screen other than play shows. */
  private static void walkOut(int key)
  {
    short level = BattleMenu.currentLevel;
    for (int i = 0; i < 40 && BattleMenu.currentLevel == level && GameCanvas.screenId == -7; i++) {
      hold(key, 300);
    }
  }

  @Test
  public void a_newGameLoadsTheTutorialAndThePlayerWalks()
  {
    Game.toTitle();
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(3);
    for (int i = 0; i < 40 && GameCanvas.nextScreen == 3; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitForState(40);
    Game.waitForPlay(1);
    World w = GameCanvas.game.world;
    assertTrue(w.columns > 0 && w.mapHeight > 0);
    Sprite p = Game.player();
    assertEquals(0, p.type);
    // the camera shows the player
    assertTrue(p.posX >= w.camera.currentX && p.posX < w.camera.currentX + 240);
    assertTrue(p.posY >= w.camera.currentY && p.posY < w.camera.currentY + 320);
    int x = p.posX;
    int y = p.posY;
    hold(Canvas.KEY_NUM2, 300);
    assertTrue("up", p.posY < y);
    y = p.posY;
    hold(Canvas.KEY_NUM8, 300);
    assertTrue("down", p.posY > y);
    hold(Canvas.KEY_NUM4, 300);
    assertTrue("left", p.posX < x);
    x = p.posX;
    hold(Canvas.KEY_NUM6, 300);
    assertTrue("right", p.posX > x);
  }

  @Test
  public void b_theTutorialExitLoadsTheCity()
  {
    walkOut(Canvas.KEY_NUM2);
    Game.waitForPlay(0);
    // the city holds the people its shops are reached through
    World w = GameCanvas.game.world;
    int people = 0;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].type >= 250 && w.sprites[i].type <= 256) {
        people++;
      }
    }
    assertEquals(6, people);
    assertEquals(0, Game.player().type);
  }

  @Test
  public void c_theCityExitAsksThenShowsTheWorldMap()
  {
    walkOut(Canvas.KEY_NUM8);
    Game.waitForScreen(58);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-13);
  }

  @Test
  public void d_aWorldMapStageLoadsWithItsStages()
  {
    // an open stage with no difficulty choice starts on OK
    GameCanvas.currentStage = 1;
    PlayerData.stageProgress[1][1] = 0;
    Game.press(Canvas.KEY_NUM5);
    Game.waitForPlay(GameTables.stageLinks[1][10]);
    World w = GameCanvas.game.world;
    assertEquals(2, w.stageCount);
    // the units of both stages are placed: the player, the companion, two enemies, the boss, the exit
    int enemies = 0;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].kind == 2) {
        enemies++;
      }
    }
    assertEquals(3, enemies);
    assertEquals(98, w.sprites[w.allyIndex].type);
  }

  @Test
  public void e_thePoundKeyShowsTheAreaMapOnAStage()
  {
    Game.press(Canvas.KEY_POUND);
    Game.waitForScreen(56);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-7);
  }

  @Test
  public void f_aStageTimeLimitCountsDownToThePlayersDeath()
  {
    // level 21 carries a time limit: the countdown runs
    Game.loadLevel(21);
    final short limit = BattleMenu.timeLimit;
    assertTrue("" + limit, limit > 0);
    Sprite p = Game.player();
    p.maxHp = p.hp = 99999;
    Game.waitFor("the countdown", new Game.Condition()
    {
      public boolean holds()
      {
        return BattleMenu.timeLimit < limit;
      }
    }, 15000);
    // (just counted: the next count is 20 frames away) near its end, the countdown ends the player's life: the revive offer
    BattleMenu.timeLimit = 2;
    Game.waitForState(60);
    assertEquals(0, BattleMenu.timeLimit);
    assertEquals(0, p.hp);
    // declined, the game-over menu continues in the city, a level without a limit: no counter
    Game.press(Game.RIGHT_SOFT);
    Game.waitForState(44);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForPlay(0);
    assertEquals(-1, BattleMenu.timeLimit);
  }
}
