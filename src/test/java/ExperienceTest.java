import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A kill's experience: doubled by the mall's item 19, and lost at level 30 until the offer (state 59) raises the cap. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExperienceTest
{
  @Test
  public void a_theMallsDoubleExperienceDoublesAKill()
  {
    Game.newGame();
    Game.loadLevel(101);
    GameTables.item19Active = 1;
    Sprite e = Game.livingEnemy();
    int before = PlayerData.experience[0];
    Game.beat(e);
    assertEquals(0, e.hp);
    assertEquals(before + 2 * e.experience, PlayerData.experience[0]);
  }

  @Test
  public void b_levelThirtyIsTheLastUntilTheCapIsBought()
  {
    PlayerData.upgradeLevels[0] = 30;
    PlayerData.experience[0] = PlayerData.expToNextLevel() - 1;
    Game.beat(Game.livingEnemy());
    Game.waitForState(59);
    assertEquals(30, PlayerData.upgradeLevels[0]);
    // bought: the money taken, back in play
    PlayerData.money = 50000;
    Game.press(Canvas.KEY_NUM5);
    Game.waitForState(41);
    assertEquals(0, PlayerData.money);
    assertEquals(1, GameTables.levelCapActivated);
    Game.press(Game.LEFT_SOFT);
    PlayerData.experience[0] = PlayerData.expToNextLevel() - 1;
    Game.beat(Game.livingEnemy());
    assertEquals(31, PlayerData.upgradeLevels[0]);
  }
}
