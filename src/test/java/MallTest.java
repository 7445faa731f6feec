/*
 * Five tests in name order share one session: a_ enters the city, and each later test starts on
 * the screen the one before it left. Keys step between tabs, and OK and the soft keys act inside
 * them. Money and item stacks are set directly, so each purchase has a known cost and result.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16-19: talent training, the mall tab (money check, purchase, once-only activation), using an item, changing weapon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest
{
  private static final int OK = Canvas.KEY_NUM5;

  @Test
  public void a_talentTrainingRaisesTheTalent()
  {
    InGame.toCity();
    // Left soft opens status (5), and one right key steps to the next tab, 6.
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(6);
    int before = PlayerData.talentLevels[0];
    Game.press(OK);
    assertEquals(before + 10, PlayerData.talentLevels[0]);
    assertTrue("修炼成功 is shown", MessageBox.isShowing());
    Game.press(OK);
  }

  @Test
  public void b_buyingNeedsMoneyThenAddsTheQuantity()
  {
    // From tab 6, three right keys reach the mall tab, 9.
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(9);
    Game.press(OK);
    // Money is zeroed only after the first OK, so the purchase refused is the one the second OK
    // tries.
    PlayerData.money = 0;
    Game.press(OK);
    assertTrue("short money is refused", MessageBox.isShowing());
    Game.press(OK);
    int id = 0;
    int price = GameTables.itemStats[id][2];
    // Ten prices in hand and one unit bought leave nine: with a price of 100, 1000 becomes 900.
    PlayerData.money = 10 * price;
    int held = count(id);
    Game.press(OK);
    Game.press(OK);
    assertEquals(held + 1, count(id));
    assertEquals(9 * price, PlayerData.money);
    assertTrue("购买成功 is shown", MessageBox.isShowing());
    Game.press(OK);
    assertEquals("", Errors.take());
  }

  @Test
  public void c_activationIsSoldOnce()
  {
    Game.press(Game.RIGHT_SOFT);
    Game.press(Canvas.KEY_NUM8);
    Game.press(OK);
    // The shown list is read by reflection to find the row holding id 18, and the cursor then
    // steps down to that row.
    byte[] list = (byte[]) TitleMenuTest.field("listEntries");
    int row = 0;
    while (list[row] != 18) {
      row++;
    }
    for (int i = 0; i < row; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    PlayerData.money = 150000;
    Game.press(OK);
    assertEquals(1, GameTables.item18Active);
    assertTrue("the activation is paid", PlayerData.money < 150000);
    while (MessageBox.isShowing()) {
      Game.press(OK);
    }
    // Money is noted after the boxes close, so the second attempt must leave it unchanged.
    int money = PlayerData.money;
    Game.press(OK);
    assertTrue("已激活 is shown", MessageBox.isShowing());
    Game.press(OK);
    assertEquals("a second activation costs nothing", money, PlayerData.money);
    assertEquals("", Errors.take());
  }

  @Test
  public void d_usingAPotionSpendsOne()
  {
    // Right soft returns to tab 9, and two left keys reach the item tab, 7.
    Game.press(Game.RIGHT_SOFT);
    Game.press(Canvas.KEY_NUM4);
    Game.press(Canvas.KEY_NUM4);
    Game.waitForScreen(7);
    int held = count(0);
    assertTrue(held > 0);
    // OK opens the use prompt and right soft cancels it; after that, OK, OK uses one.
    Game.press(OK);
    Game.press(Game.RIGHT_SOFT);
    assertEquals("back closes the prompt", held, count(0));
    assertEquals(7, GameCanvas.screenId);
    Game.press(OK);
    Game.press(OK);
    assertEquals(held - 1, count(0));
    assertEquals("", Errors.take());
  }

  @Test
  public void e_changingWeaponEquipsTheChosenOne()
  {
    Game.press(Canvas.KEY_NUM6);
    Game.waitForScreen(8);
    Game.press(Game.LEFT_SOFT);
    assertTrue("with one weapon there is nothing to change to", MessageBox.isShowing());
    Game.press(OK);
    // A second weapon, type 27, gives the change command something to choose.
    PlayerData.addItem(new Item((byte) 27, 1));
    int old = PlayerData.selectedItem;
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    assertEquals("back keeps the old weapon", old, PlayerData.selectedItem);
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.LEFT_SOFT);
    assertEquals(27, PlayerData.items[PlayerData.selectedItem].typeId);
    assertEquals(1, PlayerData.items[PlayerData.selectedItem].equipped);
    assertEquals(0, PlayerData.items[old].equipped);
    Game.press(OK);
    assertEquals("", Errors.take());
  }

  /**
   * Sums the counts over every stack of the type, so an id split across several stacks is
   * totalled.
   */
  private static int count(int id)
  {
    int n = 0;
    for (int i = 0; i < PlayerData.itemCount; i++) {
      if (PlayerData.items[i].typeId == id) {
        n += PlayerData.items[i].count;
      }
    }
    return n;
  }
}
