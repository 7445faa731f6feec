import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, saving (screen 57) and continue (title option 1) through the record store "MainActor". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest
{
  private static int money;
  private static int level;
  private static int attack;
  private static int[] itemIds;
  private static int[] itemCounts;

  @Test
  public void a_continueWithoutASaveIsRefused()
  {
    Game.toTitle();
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM5);
    assertEquals("没有记录", BillingTest.message());
    assertEquals(-6, GameCanvas.screenId);
    Game.press(Canvas.KEY_NUM5);
    Game.press(Canvas.KEY_NUM4);
  }

  @Test
  public void b_aNewGameStartsWithTheInitialStats()
  {
    PlayerData.money = 5;
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(3);
    for (int i = 0; i < 30 && GameCanvas.screenId != -7; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitForState(41);
    assertEquals(1, BattleMenu.currentLevel);
    assertEquals(1000, PlayerData.money);
    assertEquals(1, PlayerData.upgradeLevels[0]);
    assertEquals(0, PlayerData.experience[0]);
    assertEquals(120, PlayerData.maxHp[0]);
    // Level 1 with the iron sword worn: 10 + 5 + 10.
    assertEquals(25, PlayerData.attack[0]);
    assertEquals(26, PlayerData.items[PlayerData.selectedItem].typeId);
    assertEquals(0, PlayerData.items[1].typeId);
    assertEquals(3, PlayerData.items[1].count);
    assertEquals(-1, PlayerData.questIds[0]);
  }

  @Test
  public void c_theTutorialCannotBeSaved()
  {
    toSaveScreen();
    Game.press(Canvas.KEY_NUM5);
    assertEquals("此处无法记录", BillingTest.message());
    Game.press(Canvas.KEY_NUM5);
    Game.sleep(500);
    assertEquals(57, GameCanvas.screenId);
    assertNull(new SaveRecord("MainActor").read(1));
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-7);
  }

  @Test
  public void d_aSavedGameComesBackThroughContinue()
  {
    BattleMenu.currentLevel = 0;
    GameCanvas.game.newState = 40;
    Game.waitForState(40);
    Game.waitForState(41);
    // A game that has come some way: money, levels, a bought stack, a second weapon and a quest.
    PlayerData.money = 4321;
    PlayerData.experience[0] = 77;
    PlayerData.levelUp((byte) 0);
    PlayerData.levelUp((byte) 0);
    PlayerData.addItem(new Item((byte) 4, 5));
    PlayerData.addItem(new Item((byte) 31, 1));
    PlayerData.questIds[0] = 24;
    ItemTable.entries[25].status = 2;
    PlayerData.questIds[1] = 0;
    ItemTable.entries[1].status = 2;
    ItemTable.entries[1].killTarget[2] = 3;
    money = PlayerData.money;
    level = PlayerData.upgradeLevels[0];
    attack = PlayerData.attack[0];
    itemIds = new int[PlayerData.items.length];
    itemCounts = new int[PlayerData.items.length];
    for (int i = 0; i < itemIds.length; i++) {
      itemIds[i] = PlayerData.items[i].typeId;
      itemCounts[i] = PlayerData.items[i].count;
    }

    toSaveScreen();
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-7);
    assertNotNull(new SaveRecord("MainActor").read(1));

    // Leave the game (system menu, last option, confirm) for the title, then forget everything.
    leaveToTitle();
    PlayerData.reset();
    ItemTable.reset();

    // The title now starts on "continue".
    Game.press(Canvas.KEY_NUM5);
    Game.waitForState(41);
    assertEquals(0, BattleMenu.currentLevel);
    assertEquals(money, PlayerData.money);
    assertEquals(level, PlayerData.upgradeLevels[0]);
    assertEquals(3, level);
    assertEquals(77, PlayerData.experience[0]);
    assertEquals(attack, PlayerData.attack[0]);
    assertEquals(itemIds.length, PlayerData.items.length);
    for (int i = 0; i < itemIds.length; i++) {
      assertEquals(itemIds[i], PlayerData.items[i].typeId);
      assertEquals(itemCounts[i], PlayerData.items[i].count);
    }
    assertEquals(26, PlayerData.items[PlayerData.selectedItem].typeId);
    assertEquals(24, PlayerData.questIds[0]);
    assertEquals(2, ItemTable.entries[25].status);
    assertEquals(0, PlayerData.questIds[1]);
    assertEquals(3, ItemTable.entries[1].killTarget[2]);
  }

  @Test
  public void e_theScreensShowTheLoadedGame()
  {
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(7);
    // The item list: the consumables held, by name.
    Cursor list = (Cursor) BillingTest.get(Game.canvas(), "cursor");
    assertEquals(2, list.itemCount);
    assertEquals(Strings.itemNames[0], list.rows[0].labels[0]);
    assertEquals(Strings.itemNames[4], list.rows[1].labels[0]);
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(8);
    // The equipment screen: OK lists the weapons not worn.
    Game.press(Canvas.KEY_NUM5);
    list = (Cursor) BillingTest.get(Game.canvas(), "cursor");
    // The tutorial's gift (38) and the bought one (31).
    assertEquals(2, list.itemCount);
    assertEquals("a row for each weapon listed, none for the worn one", 2, ((byte[]) TitleMenuTest.field("listEntries")).length);
    assertEquals(Strings.itemNames[38], list.rows[0].labels[0]);
    assertEquals(Strings.itemNames[31], list.rows[1].labels[0]);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(10);
    // The task log: the main quest taken before saving, then the side quest with its kills.
    assertEquals(Strings.taskNames[24], BillingTest.get(BillingTest.get(Game.canvas(), "textBox"), "text").toString());
    Game.press(Canvas.KEY_NUM8);
    assertEquals(Strings.taskNames[0] + "(3/5)", BillingTest.get(BillingTest.get(Game.canvas(), "textBox"), "text").toString());
  }

  /** The town tabs run 5 ... 12; left from the status tab is the system menu. */
  /** Leaves the game (system menu, last option, confirm) for the title. */
  static void leaveToTitle()
  {
    toSystemMenu();
    for (int i = 0; i < 4; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-8);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(-6);
  }

  static void toSystemMenu()
  {
    Game.waitForState(41);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    Game.press(Canvas.KEY_NUM4);
    Game.waitForScreen(12);
  }

  static void toSaveScreen()
  {
    toSystemMenu();
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(57);
  }
}
