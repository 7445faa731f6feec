/*
 * Drives the game hall's SMS points from the town mall with simulated key presses, then checks the
 * activation flag, the player's money and the "Item" save record. Private fields are read and
 * written by reflection through get and set. The tests run in name order and share one game, so
 * each begins where the last one left off. Test c registers a connection adapter for "sms" that
 * records each payload, prefixed with the connection name, and removes it in finally. Test f
 * restarts the game to check that purchases come back from the record.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** The hall's SMS points, reached from the mall's 商城 group: activation (47), money (46), forum exchange (48). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest
{
  /**
   * No recording adapter is registered yet, so the send reports failure; the flag stays 0 and
   * record 1 of "Item" does not exist.
   */
  @Test
  public void a_unpaidActivationEndsInFailureAndKeepsTheLicenceClosed()
  {
    toMall();
    mallEntry(47);
    waitForHall(5);
    assertTrue(hallText(), hallText().contains("激活正版游戏。仅需4元，需发送短信2条，2元/条"));
    hallKey(Game.LEFT_SOFT);
    waitForHall(4);
    assertTrue(hallText(), hallText().contains("发送失败"));
    leaveHall();
    assertEquals(0, GameTables.item47Active);
    assertNull(new SaveRecord("Item").read(1));
  }

  @Test
  public void b_moneyAndForumExchangeAreRefusedUnlicensedAndUnpaid()
  {
    // Relies on a leaving the game on the mall; unlicensed, entry 46 answers with a message box,
    // and the game canvas stays current instead of the hall opening.
    mallEntry(46);
    assertEquals("请先激活正版", message());
    assertSame(Game.canvas(), current());
    // Dismisses the message so the next mallEntry starts from a clean screen.
    Game.press(Game.LEFT_SOFT);
    mallEntry(48);
    assertEquals("不可兑换", message());
    Game.press(Game.LEFT_SOFT);
  }

  @Test
  public void c_paidActivationOpensAndSavesTheLicenceThenMoneyCanBeBought()
  {
    // Collects one string per message payload, in send order.
    final Vector sent = new Vector();
    ConnectorAdapter paid = new ConnectorAdapter()
    {
      public Connection open(final String name, int mode, boolean timeouts)
      {
        return new MessageConnection()
        {
          public Message newMessage(String type)
          {
            return new TextMessage()
            {
              public void setPayloadText(String text)
              {
                // Prefixes the opened connection name so the assertions check destination and text
                // together; send and close do nothing, so every send counts as successful.
                sent.addElement(name + " " + text);
              }
            };
          }

          public void send(Message msg)
          {
          }

          public void close()
          {
          }
        };
      }
    };
    // The finally block unregisters this adapter, so later tests never see paid sends.
    ImplFactory.registerGCF("sms", paid);
    try {
      // Cancel sends nothing, even where sends go through.
      mallEntry(47);
      waitForHall(5);
      leaveHall();
      // Cancelling from state 5 returns without any payload recorded.
      assertEquals(0, sent.size());
      assertEquals(0, GameTables.item47Active);

      // Remembers the money so the activation bonus of 5000 can be checked.
      int money = PlayerData.money;
      mallEntry(47);
      waitForHall(5);
      // The first press sends message one and the hall returns to state 5 with the count text; the
      // second press sends message two and reaches state 4.
      hallKey(Game.LEFT_SOFT);
      waitForHall(5);
      assertTrue(hallText(), hallText().contains("发送成功。"));
      assertTrue(hallText(), hallText().contains("您已发送1条，还需发送1条"));
      hallKey(Game.LEFT_SOFT);
      waitForHall(4);
      assertTrue(hallText(), hallText().contains("发送完毕，请返回游戏"));
      leaveHall();
      assertEquals(2, sent.size());
      assertEquals("sms://00000000 A0", sent.elementAt(0));
      assertEquals(1, GameTables.item47Active);
      assertEquals(money + 5000, PlayerData.money);
      // Byte 3 of record 1 is where the test expects the saved activation flag.
      assertEquals(1, new SaveRecord("Item").read(1)[3]);

      // Once licensed, entry 47 shows a message instead of opening the hall.
      mallEntry(47);
      assertEquals("已激活", message());
      Game.press(Game.LEFT_SOFT);

      // Money entry 46 now opens the hall, adds 50000 and sends one more message, which becomes
      // the last element of sent.
      money = PlayerData.money;
      mallEntry(46);
      waitForHall(5);
      hallKey(Game.LEFT_SOFT);
      waitForHall(4);
      leaveHall();
      assertEquals(money + 50000, PlayerData.money);
      assertEquals("sms://00000000 B1", sent.lastElement());
    } finally {
      ImplFactory.unregistedGCF("sms", paid);
    }
  }

  @Test
  public void d_forumExchangePaysEachTierOnce()
  {
    // 6 yuan paid so far: below the first 200-point tier, so the score is taken without a reward.
    int items = PlayerData.items.length;
    // Relies on c's payments; the first exchange stores the score without a reward or message, and
    // the second is answered with "已兑换".
    mallEntry(48);
    assertFalse(MessageBox.isShowing());
    assertEquals(items, PlayerData.items.length);
    mallEntry(48);
    assertEquals("已兑换", message());
    Game.press(Game.LEFT_SOFT);
    // A score of 400 reaches tiers 0 and 1: 10 + 10 of item 2, 10 of item 5 and 2500 money.
    BillingTest.set(get(GameCanvas.chooser, "uploader"), "total", 400);
    int money = PlayerData.money;
    mallEntry(48);
    assertEquals(money + 2500, PlayerData.money);
    assertEquals(20, held(2));
    assertEquals(10, held(5));
    byte[] record = new SaveRecord("Item").read(1);
    // Bytes 4 to 7 hold the claimed score big-endian; 400 is 0x190, stored as 0, 0, 1, 0x90.
    assertEquals(400, (record[4] & 0xff) << 24 | (record[5] & 0xff) << 16 | (record[6] & 0xff) << 8 | record[7] & 0xff);
    // Tier flags sit four bytes apart: tier 0 at byte 11, tier 1 at 15, tier 2 at 19.
    assertEquals(1, record[11]);
    assertEquals(1, record[15]);
    assertEquals(0, record[19]);
    BillingTest.set(get(GameCanvas.chooser, "uploader"), "total", 600);
    mallEntry(48);
    // Only tier 2 is new: one each of items 6 to 11, of which 7 to 11 take effect at once.
    assertEquals(20, held(2));
    assertEquals(1, held(6));
    assertEquals(0, held(8));
    // Dismisses every queued reward message so test e starts on a clean screen.
    while (MessageBox.isShowing()) {
      Game.press(Game.LEFT_SOFT);
    }
  }

  /**
   * Returns the count of the first held item with this type id, or 0 when none matches.
   */
  static int held(int id)
  {
    for (int i = 0; i < PlayerData.items.length; i++) {
      if (PlayerData.items[i].typeId == id) {
        return PlayerData.items[i].count;
      }
    }
    return 0;
  }

  static void set(Object o, String name, int value)
  {
    set(o, o.getClass(), name, value);
  }

  /**
   * Takes the class separately so static fields (with o null) can be written; any reflection
   * failure becomes an IllegalStateException that fails the test.
   */
  static void set(Object o, Class c, String name, int value)
  {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(o, value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void e_aPointWithoutADescriptionShowsError401()
  {
    // Opens entry 7 directly; the hall reports error 401 in state 4.
    GameCanvas.chooser.showEntry(7, Game.canvas());
    waitForHall(4);
    assertTrue(hallText(), hallText().contains("错误401"));
    leaveHall();
  }

  @Test
  public void f_aNewGameKeepsThePurchasesFromTheItemRecord()
  {
    // Leaves play for the title; the in-memory flags are then reset so only the save record can
    // restore them.
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(-7);
    SaveLoadTest.leaveToTitle();
    // What a restart forgets.
    GameTables.item47Active = 0;
    set(null, GameCanvas.class, "claimedScore", 0);
    Game.press(Canvas.KEY_NUM5);
    Game.waitForScreen(3);
    assertEquals(1, GameTables.item47Active);
    // 600 is the score d left claimed; money restarts at 1000 while the purchases return.
    assertEquals(600, ((Integer) get(null, GameCanvas.class, "claimedScore")).intValue());
    assertEquals(1000, PlayerData.money);
  }

  // -- driving

  static void toMall()
  {
    // Presses the right soft key up to 30 times until screen -7 appears.
    Game.toTitle();
    Game.press(Game.LEFT_SOFT);
    for (int i = 0; i < 30 && GameCanvas.screenId != -7; i++) {
      Game.press(Game.RIGHT_SOFT);
    }
    Game.waitForState(41);
    // The menu key opens the town tabs; the mall is the fifth.
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(5);
    // Four presses of 6 move from the first town tab to the fifth.
    for (int i = 0; i < 4; i++) {
      Game.press(Canvas.KEY_NUM6);
    }
    Game.waitForScreen(9);
  }

  /** From the mall's group list: the 商城 group (row 3), then the entry with this id, then OK. */
  static void mallEntry(int id)
  {
    // A non-zero menuStep means the entry list is showing rather than the group list.
    if (((Byte) get(Game.canvas(), "menuStep")).intValue() != 0) {
      // Back from the entry list to the group list.
      Game.press(Game.RIGHT_SOFT);
    }
    for (int i = 0; i < 3; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    Game.press(Canvas.KEY_NUM5);
    // Entry ids start at 46, so 48 takes two presses of 8.
    for (int i = 46; i < id; i++) {
      Game.press(Canvas.KEY_NUM8);
    }
    Game.press(Canvas.KEY_NUM5);
  }

  static Object current()
  {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /**
   * One key to the hall. The hall's thread clears its key at the end of every pass, so a press that
   * lands mid-pass is lost: a key that changed nothing within a second is pressed again.
   */
  static void hallKey(int key)
  {
    // Up to three attempts; one counts as accepted as soon as the snapshot changes.
    for (int i = 0; i < 3; i++) {
      final String before = hallSnapshot();
      GameCanvas.chooser.keyPressed(key);
      Game.sleep(100);
      GameCanvas.chooser.keyReleased(key);
      long end = System.currentTimeMillis() + 1000;
      while (System.currentTimeMillis() < end) {
        if (!hallSnapshot().equals(before)) {
          Game.sleep(100);
          return;
        }
        Game.sleep(20);
      }
    }
  }

  private static String hallSnapshot()
  {
    GameHall h = GameCanvas.chooser;
    // Joins the hall's state, catalog index, rank page, current display and text, so any visible
    // change counts.
    return get(h, "state") + "/" + get(h, "catalogIndex") + "/" + get(h, "rankPage") + "/" + current() + "/" + hallText();
  }

  static void waitForHall(final int state)
  {
    Game.waitFor("hall state " + state, new Game.Condition()
    {
      public boolean holds()
      {
        return current() == GameCanvas.chooser && ((Byte) get(GameCanvas.chooser, "state")).intValue() == state;
      }
    }, 10000);
  }

  static void leaveHall()
  {
    hallKey(Game.RIGHT_SOFT);
    Game.waitFor("the game canvas again", new Game.Condition()
    {
      public boolean holds()
      {
        // State 0 means the hall has closed.
        return current() == Game.canvas() && ((Byte) get(GameCanvas.chooser, "state")).intValue() == 0;
      }
    }, 5000);
    // Showing the hall paused the game (-10); any key resumes it.
    Game.waitFor("the pause screen", new Game.Condition()
    {
      public boolean holds()
      {
        // Screen 9 means the game never paused, so no resume key is needed.
        return GameCanvas.screenId == -10 || GameCanvas.screenId == 9;
      }
    }, 5000);
    if (GameCanvas.screenId == -10) {
      Game.press(Canvas.KEY_NUM5);
      Game.waitForScreen(9);
    }
  }

  static String hallText()
  {
    // A null text reads as "", so contains checks fail instead of throwing.
    Object text = get(get(GameCanvas.chooser, "layout"), "text");
    return text == null ? "" : text.toString();
  }

  static String message()
  {
    // MessageBox keeps a static queue; its first element is the message showing, or null when
    // nothing is queued.
    Vector queue = (Vector) get(null, MessageBox.class, "queue");
    return queue.isEmpty() ? null : (String) queue.firstElement();
  }

  static Object get(Object o, String name)
  {
    return get(o, o.getClass(), name);
  }

  /**
   * Uses the given class's declared field, which lets static fields be read with o null.
   */
  static Object get(Object o, Class c, String name)
  {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
