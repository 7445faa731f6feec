/*
 * Opens each city shop's screen with InGame.open and drives it with the 5 and 8 keys and the soft
 * keys. Money, levels and stock are set directly so that each purchase is either just affordable
 * or just short. The tests run in name order on one game that a_toCity brings to the city. Each
 * test ends in leave, which requires the error log to be empty and returns to play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 24-29: the city shops. Walking into their NPCs is the battle side's job; here each NPC's
 * screen is opened the way BattleMenu opens it (GameCanvas.nextScreen) and then run through keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityShopsTest
{
  private static final int OK = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8;

  @Test
  public void a_toCity()
  {
    InGame.toCity();
    int money = PlayerData.money;
    // The 0 key in city play must not change the money.
    Game.press(Canvas.KEY_NUM0);
    assertEquals("the 0 key leaves the money", money, PlayerData.money);
  }

  @Test
  public void b_smithyForgesAndUpgradesForMoney()
  {
    // Screen 16 is the smithy; OK opens 17, and the right soft key returns to 16.
    InGame.open(16);
    Game.press(OK);
    Game.waitForScreen(17);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(16);
    Game.press(DOWN);
    Game.press(DOWN);
    Game.press(OK);
    // With no money, the upgrade only shows a message and the smithy level stays.
    PlayerData.money = 0;
    int level = PlayerData.smithyLevel;
    Game.press(OK);
    assertTrue("short money only tells so", MessageBox.isShowing());
    Game.press(OK);
    assertEquals(level, PlayerData.smithyLevel);
    PlayerData.money = 100000;
    Game.press(OK);
    assertEquals(level + 1, PlayerData.smithyLevel);
    // The price uses the level before the upgrade: at level 1 it is (10 - 8) * 625 = 1250, leaving
    // 98750.
    assertEquals(100000 - (level * 10 - 8) * 625, PlayerData.money);
    assertTrue(MessageBox.isShowing());
    Game.press(OK);
    leave();
  }

  @Test
  public void c_enchanterOpensEnchantAndSynthesis()
  {
    // second-grade stones only: the enchant's second level finds them, then the synthesis opens on the first
    PlayerData.addItem(new Item((byte) 14, 6));
    InGame.open(18);
    Game.press(OK);
    Game.waitForScreen(20);
    // 6 moves the enchant to its second level; the two right soft presses back out of 20 and then
    // 18.
    Game.press(Canvas.KEY_NUM6);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    InGame.open(18);
    Game.press(DOWN);
    Game.press(OK);
    Game.waitForScreen(19);
    PlayerData.money = 100000;
    Game.press(OK);
    Game.press(OK);
    assertEquals("no first-grade stone: nothing is synthesised", 100000, PlayerData.money);
    leave();
  }

  @Test
  public void d_companionAndMerchantAndOfferAndQuests()
  {
    // Screen 21: from level 4 the upgrade costs strengthenCosts[4], so cost + 5 leaves exactly 5
    // and adds 50 attack.
    InGame.open(21);
    PlayerData.upgradeLevels[1] = 4;
    int cost = PlayerData.strengthenCosts[4];
    PlayerData.money = cost + 5;
    int attack = PlayerData.attack[1];
    Game.press(OK);
    assertEquals(5, PlayerData.upgradeLevels[1]);
    assertEquals(5, PlayerData.money);
    assertEquals(attack + 50, PlayerData.attack[1]);
    Game.press(OK);
    // At level 5, a second press leaves the money and level untouched.
    PlayerData.money = cost;
    Game.press(OK);
    assertEquals("the top level charges nothing", cost, PlayerData.money);
    assertEquals(5, PlayerData.upgradeLevels[1]);
    leave();
    InGame.open(22);
    Game.press(OK);
    Game.waitForScreen(23);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(22);
    Game.press(DOWN);
    Game.press(OK);
    Game.waitForScreen(24);
    leave();
    // Sets the offered item before opening screen 25; the last element of its stats row is the
    // price.
    Game.canvas().shopItemId = 31;
    InGame.open(25);
    int[] row = GameTables.itemStats[31];
    PlayerData.money = row[row.length - 1] - 1;
    Game.press(OK);
    assertTrue("short money keeps the offer open", MessageBox.isShowing());
    Game.press(OK);
    assertEquals(25, GameCanvas.screenId);
    PlayerData.money = row[row.length - 1];
    Game.press(OK);
    Game.waitForScreen(-7);
    // Paying exactly the price leaves 0 money and empties stock slot 0.
    assertEquals(0, PlayerData.money);
    assertEquals(0, PlayerData.shopStock[0]);
    Game.press(OK);
    // Opening 25 then 26 and waiting lets both draw, so leave's error check covers them.
    InGame.open(25);
    InGame.open(26);
    Game.sleep(300);
    leave();
  }

  @Test
  public void e_forgeRaisesAttackUpToTheSmithyCap()
  {
    InGame.open(16);
    Game.press(OK);
    Game.waitForScreen(17);
    Item weapon = PlayerData.items[PlayerData.selectedItem];
    int level = PlayerData.smithyLevel;
    int attack = weapon.attack;
    int forged = weapon.level;
    // Exactly the forge cost for this smithy level: attack rises by upgradeCosts[level - 1] and
    // the weapon level by 1, leaving 0.
    PlayerData.money = PlayerData.forgeCosts[level - 1];
    Game.press(OK);
    assertEquals(attack + PlayerData.upgradeCosts[level - 1], weapon.attack);
    assertEquals(0, PlayerData.money);
    assertEquals(forged + 1, weapon.level);
    Game.press(OK);
    // At the smithy's cap, forging takes no money and leaves attack unchanged.
    weapon.attack = PlayerData.forgeCaps[level - 1];
    PlayerData.money = 100000;
    Game.press(OK);
    assertEquals("the smithy's cap stops forging", PlayerData.forgeCaps[level - 1], weapon.attack);
    assertEquals(100000, PlayerData.money);
    // the forge level prices a socket: level * 525 * n, as shown
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(16);
    Game.press(DOWN);
    Game.press(OK);
    Game.waitForScreen(17);
    Game.press(DOWN);
    // For a weapon forged once, the numerator is 1 * 525 * 2 = 1050, integer-divided by the
    // screen's priceDivisor.
    int price = (forged + 1) * 525 * 2 / ((Byte) TitleMenuTest.field("priceDivisor")).intValue();
    assertEquals(price, ((Integer) TitleMenuTest.field("cost")).intValue());
    Game.press(OK);
    assertEquals(-1, weapon.slotIds[1]);
    assertEquals(100000 - price, PlayerData.money);
    Game.press(OK);
    leave();
  }

  @Test
  public void f_soldierQuestIsAcceptedAfterItsDescription()
  {
    // Clearing quest slot 1 lets the soldier offer a quest.
    PlayerData.questIds[1] = -1;
    InGame.open(26);
    int offered = PlayerData.offeredTasks[0];
    assertTrue("the soldier offers a quest", offered != -1);
    Game.press(OK);
    Game.press(Game.RIGHT_SOFT);
    assertEquals("back from the description accepts nothing", -1, PlayerData.questIds[1]);
    Game.press(OK);
    Game.press(OK);
    Game.waitForScreen(-7);
    assertEquals(offered, PlayerData.questIds[1]);
    Game.waitForState(41);
    // Reopening and choosing the accepted quest shows a message instead.
    InGame.open(26);
    Game.press(OK);
    assertTrue("已接受此任务。", MessageBox.isShowing());
    Game.press(OK);
    leave();
  }

  @Test
  public void g_merchantBuysBackAtATenth()
  {
    InGame.open(22);
    Game.press(DOWN);
    Game.press(OK);
    Game.waitForScreen(24);
    // listEntries[0] is the index in PlayerData.items of the first row for sale.
    Item item = PlayerData.items[((byte[]) TitleMenuTest.field("listEntries"))[0]];
    int count = item.count;
    PlayerData.money = 0;
    Game.press(OK);
    Game.press(Game.RIGHT_SOFT);
    assertEquals("back closes the quantity", 24, GameCanvas.screenId);
    Game.press(OK);
    Game.press(OK);
    // Selling one pays a tenth of stat 2, rounded down by integer division.
    assertEquals(GameTables.itemStats[item.typeId][2] / 10, PlayerData.money);
    assertEquals(count - 1, item.count);
    Game.press(OK);
    leave();
  }

  @Test
  public void h_lastRowOfSmithyAndEnchanterLeaves()
  {
    // On both screens, four presses of 8 reach the fifth row, which leaves to play (-7).
    int[] npcs = {16, 18};
    for (int n = 0; n < npcs.length; n++) {
      InGame.open(npcs[n]);
      for (int i = 0; i < 4; i++) {
        Game.press(DOWN);
      }
      Game.press(OK);
      Game.waitForScreen(-7);
    }
    assertEquals("", Errors.take());
  }

  @Test
  public void i_halfPriceEnchantAsksTheHalvedPriceOnce()
  {
    // the mall's half-price card, as bought
    GameCanvas.applyReward((byte) 18, (byte) 11);
    // Adds one item of type 13 so the enchant has something to work on.
    PlayerData.addItem(new Item((byte) 13, 1));
    InGame.open(18);
    Game.press(OK);
    Game.waitForScreen(20);
    // One short of the halved cost the screen shows: only a message appears, and menuStep returns
    // to 0.
    PlayerData.money = ((Integer) TitleMenuTest.field("cost")).intValue() - 1;
    Game.press(OK);
    assertTrue("short money only tells so", MessageBox.isShowing());
    Game.press(OK);
    assertEquals(0, ((Byte) TitleMenuTest.field("menuStep")).intValue());
    leave();
  }

  /**
   * Waits so the screen draws; Errors.take must return "" before InGame.open(-7) returns to play
   * state 41.
   */
  private static void leave()
  {
    Game.sleep(300);
    assertEquals("screen " + GameCanvas.screenId, "", Errors.take());
    InGame.open(-7);
    Game.waitForState(41);
  }
}
