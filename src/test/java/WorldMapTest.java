/*
 * Drives the leave question (58), the world map (-13), a stage started from it and the area map
 * (56) with key presses, and the tests run in name order, each continuing from the last one's
 * state. The helper stage reads GameCanvas.currentStage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13 and 14: "leave this place?" (58), the world map (-13) with its links, locks and
 * difficulty, a stage started from it, and the area map view (56) in that stage. The level exit
 * that asks 58 is the battle side's; here 58 is requested the way BattleMenu requests it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest
{
  private static final int OK = Canvas.KEY_NUM5;

  @Test
  public void a_leaveQuestionBackStaysInPlay()
  {
    // Declining with the right soft key must return to the gameplay screen and its state 41.
    InGame.toCity();
    InGame.open(58);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-7);
    Game.waitForState(41);
  }

  @Test
  public void b_mapMovesOnlyAlongOpenLinksAndClampsDifficulty()
  {
    InGame.open(58);
    Game.press(OK);
    Game.waitForScreen(-13);
    assertEquals(0, stage());
    Game.press(Canvas.KEY_NUM4);
    assertEquals("no link left of the city", 0, stage());
    Game.press(Canvas.KEY_NUM6);
    assertEquals(1, stage());
    Game.press(Canvas.KEY_NUM6);
    assertEquals("stage 2 is locked", 1, stage());
    Game.press(Game.RIGHT_SOFT);
    assertEquals("back does nothing while choosing a stage", -13, GameCanvas.screenId);
    // Writing 2 here caps the difficulty: three presses of 8 stop at 2 in stageProgress[1][0], and
    // 2 steps back to 1.
    PlayerData.stageProgress[1][1] = 2;
    Game.press(OK);
    for (int i = 0; i < 3; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    assertEquals(2, PlayerData.stageProgress[1][0]);
    Game.press(Canvas.KEY_NUM2);
    assertEquals(1, PlayerData.stageProgress[1][0]);
    Game.press(Game.RIGHT_SOFT);
    // Key 4 moving from stage 1 to 0 shows that choosing is active again.
    Game.press(Canvas.KEY_NUM4);
    assertEquals("back from the difficulty returns to choosing", 0, stage());
    assertEquals("", Errors.take());
  }

  @Test
  public void c_stageStartsAtChosenDifficulty()
  {
    // Continues from the last test on stage 0: 6 moves to stage 1, the first OK opens the
    // difficulty, and the second starts at difficulty 1.
    Game.press(Canvas.KEY_NUM6);
    Game.press(OK);
    Game.press(OK);
    Game.waitFor("stage 1's level", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == -7 && BattleMenu.currentLevel == GameTables.stageLinks[1][10];
      }
    }, 15000);
    Game.waitForState(41);
    assertEquals(1, GameCanvas.difficulty);
    assertEquals("", Errors.take());
  }

  @Test
  public void d_areaMapOpensAndAnyKeyReturns()
  {
    // Pound opens the area map. After the pause any key, OK here, returns to gameplay.
    Game.press(Canvas.KEY_POUND);
    Game.waitForScreen(56);
    Game.sleep(300);
    Game.press(OK);
    Game.waitForScreen(-7);
    assertEquals("", Errors.take());
  }

  private static int stage()
  {
    return GameCanvas.currentStage;
  }
}
