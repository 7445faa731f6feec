import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the tutorial: an attack kills for experience, a level-up and a drop, the skill key, then the stage result and the way to the city; the area skill on the tutorial loaded again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  /** Stands beside the enemy facing it and strikes with 5 until it falls. */
  private static void kill(Sprite enemy)
  {
    Sprite p = Game.player();
    for (int i = 0; i < 30 && enemy.hp > 0; i++) {
      p.posX = enemy.posX - 25;
      p.posY = enemy.posY;
      p.direction = 1;
      Game.press(Canvas.KEY_NUM5);
    }
    assertEquals(0, enemy.hp);
  }

  @Test
  public void a_anAttackKillsAnEnemyForExperienceALevelAndItsDrop()
  {
    Game.newGame();
    Sprite enemy = Game.livingEnemy();
    // its drop table: gold (id 40) for certain
    enemy.dropTable = new int[] { 40, 100 };
    // one point short of the next level
    int level = PlayerData.upgradeLevels[0];
    PlayerData.experience[0] = PlayerData.expToNextLevel() - 1;
    final int money = PlayerData.money;
    kill(enemy);
    assertEquals(level + 1, PlayerData.upgradeLevels[0]);
    assertEquals(enemy.experience - 1, PlayerData.experience[0]);
    // the gold flies to the player beside it and is picked up: 5 to 20
    Game.waitFor("the gold", new Game.Condition()
    {
      public boolean holds()
      {
        return PlayerData.money > money;
      }
    }, 5000);
    assertTrue(PlayerData.money <= money + 20);
  }

  @Test
  public void b_theSkillKeyCostsNoEnergyInTheTutorial()
  {
    Game.waitForState(41);
    int energy = PlayerData.current[0];
    GameCanvas c = Game.canvas();
    c.keyPressed(Canvas.KEY_NUM7);
    Game.waitFor("the skill", new Game.Condition()
    {
      public boolean holds()
      {
        return Game.player().state == 7;
      }
    }, 2000);
    c.keyReleased(Canvas.KEY_NUM7);
    assertEquals(energy, PlayerData.current[0]);
  }

  @Test
  public void c_noticesPostedTogetherGoTogether()
  {
    // A kill posts its rewards' notices in one frame, so they expire in one frame.
    NoticeQueue q = new NoticeQueue();
    q.addNotice("获得:10经验");
    q.addNotice("获得:5金");
    for (int i = 0; i <= 30; i++) {
      q.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }
    assertEquals(0, q.notices.size());
  }

  @Test
  public void d_theClearedLevelShowsTheResultThenGoesToTheCity()
  {
    Game.waitFor("the skill's end", new Game.Condition()
    {
      public boolean holds()
      {
        return Game.player().state == 2;
      }
    }, 5000);
    // the companion may have beaten the other enemy already
    Sprite enemy = Game.livingEnemy();
    if (enemy != null) {
      kill(enemy);
    }
    Game.waitForState(50);
    assertEquals(1, BattleMenu.currentLevel);
    // the tutorial's closing scene talks (state 45), then leaves for the city
    Game.waitFor("the closing dialogue", new Game.Condition()
    {
      public boolean holds()
      {
        Game.press(Canvas.KEY_NUM5);
        return GameCanvas.game.currentState == 45;
      }
    }, 10000);
    Game.waitFor("play in the city", new Game.Condition()
    {
      public boolean holds()
      {
        int s = GameCanvas.game.currentState;
        if (s == 45 || s == 55) {
          Game.press(Canvas.KEY_NUM5);
        }
        return BattleMenu.currentLevel == 0 && s == 41 && GameCanvas.game.newState == 41;
      }
    }, 20000);
  }

  /** The number of ids in the area skill's target list, which ends at the first -1. */
  private static int targets()
  {
    int n = 0;
    while (BattleMenu.affectedIds[n] != -1) {
      n++;
    }
    return n;
  }

  @Test
  public void e_theAreaSkillAimsOnlyAtTheUnitsOnScreenNow()
  {
    Game.loadLevel(1);
    final Sprite p = Game.player();
    // the weapon's 无双 socket holds the area skill (spell 10), and every enemy outlasts it
    Item weapon = PlayerData.items[PlayerData.selectedItem];
    weapon.slotIds[0] = 10;
    weapon.ids[10] = 1;
    World w = GameCanvas.game.world;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].kind == 2) {
        w.sprites[i].maxHp = w.sprites[i].hp = 9999;
      }
    }
    // a first cast at them all once the stage takes keys, cut short by an enemy's blow
    Game.waitFor("the stage to take keys", new Game.Condition()
    {
      public boolean holds()
      {
        return GameCanvas.fadeCounter == 0 && ((Byte) BillingTest.get(GameCanvas.game, "waveEndDelay")).intValue() == 0;
      }
    }, 5000);
    final Sprite enemy = Game.livingEnemy();
    p.posX = enemy.posX - 60;
    p.posY = enemy.posY;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].kind == 2 && w.sprites[i] != enemy) {
        w.sprites[i].posX = p.posX + 100;
        w.sprites[i].posY = p.posY;
      }
    }
    Game.press(Canvas.KEY_NUM9);
    assertEquals(8, p.state);
    int first = targets();
    Game.waitFor("the blow", new Game.Condition()
    {
      public boolean holds()
      {
        enemy.posX = p.posX + 25;
        enemy.posY = p.posY;
        p.hp = p.maxHp;
        return p.state != 8;
      }
    }, 20000);
    // one enemy beaten: the next cast has one target fewer
    Game.beat(enemy);
    Game.waitFor("the beaten enemy gone", new Game.Condition()
    {
      public boolean holds()
      {
        return enemy.state == 0 && (p.state == 2 || p.state == 3);
      }
    }, 5000);
    Sprite other = Game.livingEnemy();
    other.posX = p.posX + 60;
    other.posY = p.posY;
    Game.press(Canvas.KEY_NUM9);
    assertEquals(8, p.state);
    assertEquals(first - 1, targets());
  }
}
