import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static boolean paused;
  public static boolean optionFlag = false;
  public static byte menuState;
  private static long pauseTime;
  public static int screenId;
  public static int nextScreen;
  public static Game game;
  public static Cursor cursor;
  public static Overlay overlay;
  public static Random random;
  public static byte cursor2;
  private static long frameTime;
  public static TextBox textBox;
  private static byte priceDivisor;
  private static int paymentResult;
  private static int chargeIndex;
  private boolean hidden;
  private byte buyCount;
  private byte[] itemIds;
  private byte visibleRows;
  private byte selectedRow;
  private byte shopState;
  private byte savedIndex;
  private byte savedOffset;
  private byte scrollTop;
  static Billing billing;
  private int[] itemCounts;
  private int billingState;
  private byte adjustDir;
  private static int savedValue;
  private static int[][] savedTable;
  private byte listRow;
  private byte listTop;
  private byte listState;

  private void handleKey3(int key)
  {
    switch (key)
    {
    case 2: 
      if (this.shopState == 0)
      {
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 0 : this.selectedRow - 1));
        if (this.selectedRow == GameData.shopTabs.length - 1) {
          this.scrollTop = ((byte)(GameData.shopTabs.length - this.visibleRows));
        } else if ((this.selectedRow < this.scrollTop) && (this.scrollTop != 0)) {
          this.scrollTop = ((byte)(this.scrollTop - 1));
        }
      }
      else if (this.shopState == 1)
      {
        cursor.move(2);
      }
      else if (this.shopState == 2)
      {
        // In state 2 there are only two rows, so both up and down toggle between 0 and 1.
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 1 : 0));
      }
      break;
    case 8: 
      if (this.shopState == 0)
      {
        this.selectedRow = ((byte)(this.selectedRow == GameData.shopTabs.length - 1 ? GameData.shopTabs.length - 1 : this.selectedRow + 1));
        if (this.selectedRow == 0) {
          this.scrollTop = 0;
        } else if (this.selectedRow >= this.scrollTop + this.visibleRows) {
          this.scrollTop = ((byte)(this.scrollTop + 1));
        }
      }
      else if (this.shopState == 1)
      {
        cursor.move(8);
      }
      else if (this.shopState == 2)
      {
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 1 : 0));
      }
      break;
    case 5: 
    case 10: 
      if (this.shopState == 0)
      {
        populateList((byte)9);
        if (this.itemIds[0] != -1) {
          if ((this.itemIds[cursor.index] >= 18) && (this.itemIds[cursor.index] <= 20)) {
            textBox.setText(GameData.itemTexts[this.itemIds[0]] + "，只需激活一次");
          } else if ((this.itemIds[cursor.index] >= 46) && (this.itemIds[cursor.index] <= 48)) {
            textBox.setText("请选择");
          } else {
            textBox.setText(GameData.itemTexts[this.itemIds[0]]);
          }
        }
        this.shopState = ((byte)(this.shopState + 1));
        cursor.offset = 0;
        cursor.index = 0;
      }
      else if (this.shopState == 1)
      {
        // Items 18, 19, 20 and 47 are activated once, so a second activation is refused.
        if (((this.itemIds[cursor.index] == 18) && (Items.item18Active == 1)) || ((this.itemIds[cursor.index] == 19) && (Items.item19Active == 1)) || ((this.itemIds[cursor.index] == 20) && (Items.item20Active == 1)) || ((this.itemIds[cursor.index] == 47) && (Items.item47Active == 1)))
        {
          Toast.show("已激活");
          break;
        }
        // A stack is capped at 99, and a full slot cannot be bought into.
        if (this.itemCounts[cursor.index] == 99)
        {
          Toast.show("数量已满");
          break;
        }
        // Row 3 takes no money check, and line 131 hands its items over with count 0.
        if ((this.selectedRow != 3) && (Profile.money < Items.table[this.itemIds[cursor.index]][2] / priceDivisor))
        {
          Toast.show(GameData.terms[40] + "不够");
          break;
        }
        // Rows 1 and 3 apply the item at once. The other rows go to state 3 to choose a quantity.
        if ((this.selectedRow == 1) || (this.selectedRow == 3))
        {
          if (this.selectedRow != 3)
          {
            Profile.money -= Items.table[this.itemIds[cursor.index]][2] / priceDivisor;
            Profile.moneySpent += Items.table[this.itemIds[cursor.index]][2] / priceDivisor;
            Toast.show(GameData.itemTexts[this.itemIds[cursor.index]]);
          }
          useItem(this.itemIds[cursor.index], this.selectedRow == 3 ? (byte)0 : (byte)Items.table[this.itemIds[cursor.index]][1]);
          break;
        }
        this.shopState = 3;
        this.buyCount = ((byte)1);
        this.adjustDir = ((byte)-1);
        updateMergeAmount();
      }
      else if (this.shopState == 3)
      {
        // Unit price is divided before it is multiplied by the count: price 151 with divisor 2
        // gives 75, and 3 units cost 225.
        if (Profile.money >= Items.table[this.itemIds[cursor.index]][2] / priceDivisor * this.buyCount)
        {
          Profile.money -= Items.table[this.itemIds[cursor.index]][2] / priceDivisor * this.buyCount;
          Profile.moneySpent += Items.table[this.itemIds[cursor.index]][2] / priceDivisor * this.buyCount;
          Toast.show("购买成功");
          ItemStack stack = new ItemStack(this.itemIds[cursor.index], this.buyCount);
          Profile.addItem(stack);
          // populateList refills the list, so the cursor is saved here and restored afterwards to
          // keep the selection on the bought item.
          this.savedIndex = ((byte)cursor.index);
          this.savedOffset = ((byte)cursor.offset);
          populateList((byte)9);
          cursor.index = this.savedIndex;
          cursor.offset = this.savedOffset;
        }
        else
        {
          Toast.show(GameData.terms[40] + "不够");
        }
        this.shopState = 1;
      }
      break;
    case 6: 
      this.adjustDir = ((byte)1);
      break;
    case 4: 
      this.adjustDir = ((byte)3);
      break;
    case 11: 
      if (this.shopState == 0)
      {
        // Backing out of the tab list returns to screen 22 from screen 23, and to -7 from anywhere
        // else.
        if (screenId == 23) {
          nextScreen = 22;
        } else {
          nextScreen = -7;
        }
      }
      else if (this.shopState == 1)
      {
        this.selectedRow = ((byte)0);
        this.shopState = ((byte)(this.shopState - 1));
        // On screen 23 the cursor and text are left in place when returning to the tabs.
        if (screenId != 23)
        {
          cursor.reset();
          textBox.clear();
        }
      }
      else if (this.shopState == 4)
      {
        this.shopState = ((byte)1);
        this.selectedRow = ((byte)0);
      }
      else if (this.shopState == 3)
      {
        this.shopState = ((byte)1);
      }
      break;
    default: 
      break;
    }
    // After any key in the item list, the description follows the cursor. Items 18 to 20 get the
    // activate-once suffix.
    if ((this.shopState == 1) && (this.selectedRow != 3)) {
      if ((this.itemIds[cursor.index] < 18) || (this.itemIds[cursor.index] > 20)) {
        textBox.setText(GameData.itemTexts[this.itemIds[cursor.index]]);
      } else {
        textBox.setText(GameData.itemTexts[this.itemIds[cursor.index]] + "，只需激活一次");
      }
    }
  }

  protected final void showNotify()
  {
    this.hidden = false;
    // Restoring the frame clock to the pause moment keeps time spent hidden out of the next frame
    // step.
    if (paused) {
      frameTime = pauseTime;
    }
    // Result 2 comes from a successful charge of index 0 and result 3 from a failed one. On screen
    // 9 the result is cleared without being acted on.
    if (paymentResult == 2)
    {
      if (screenId != 9)
      {
        game.pendingState = 40;
        nextScreen = -7;
      }
      paymentResult = 0;
    }
    else if (game.currentState == 61)
    {
      game.pendingState = 42;
      nextScreen = -7;
    }
    else if (paymentResult == 3)
    {
      if (screenId != 9)
      {
        game.party.members[game.party.activeMember].points += 40;
        game.party.members[0].status.flag = 1;
        nextScreen = -7;
      }
      paymentResult = 0;
    }
  }

  // Each spark row holds x, y, dx, dy and remaining life.
  static void drawSparks(Graphics graphics, int[][] sparks, int tipColor, int trailColor, int spare, boolean spareFlag)
  {
    for (int i = 0; i < sparks.length; i++) {
      if (sparks[i][4] > 0)
      {
        graphics.setColor(trailColor);
        graphics.drawLine(sparks[i][0], sparks[i][1], sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3]);
        // A second line one pixel higher makes the trail two pixels thick.
        graphics.drawLine(sparks[i][0], sparks[i][1] - 1, sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3] - 1);
        graphics.setColor(tipColor);
        graphics.fillRect(sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3], 1, 1);
      }
    }
  }

  // Moves the sparks one step; returns true once none of them is alive.
  static boolean updateSparks(int[][] sparks)
  {
    boolean allDone = true;
    for (int i = 0; i < sparks.length; i++) {
      if (sparks[i][4] > 0)
      {
        allDone = false;
        sparks[i][0] += sparks[i][2];
        sparks[i][1] += sparks[i][3];
        // Horizontal speed decays toward ±1 at random: one third of steps by 1, one third by 2,
        // and the rest unchanged.
        if (sparks[i][2] > 1)
        {
          int roll;
          if ((roll = Rand.next(100)) < 33) {
            sparks[i][2] -= 1;
          } else if (roll < 66) {
            sparks[i][2] -= 2;
          }
        }
        else if (sparks[i][2] < -1) {
          int roll;
          if ((roll = Rand.next(100)) < 33) {
            sparks[i][2] += 1;
          } else if (roll < 66) {
            sparks[i][2] += 2;
          }
        }
        // Vertical speed drifts toward 4. Above 4 it drops by 1, below 0 it rises by 2, and from 0
        // to 3 it rises by 1, each half the time.
        if (sparks[i][3] > 4)
        {
          if (Rand.next(100) < 50) {
            sparks[i][3] -= 1;
          }
        }
        else if (sparks[i][3] < 0)
        {
          if (Rand.next(100) < 50) {
            sparks[i][3] += 2;
          }
        }
        else if ((sparks[i][3] < 4) && (Rand.next(100) < 50)) {
          sparks[i][3] += 1;
        }
        sparks[i][4] -= 1;
      }
    }
    return allDone;
  }

  public final void completeTask()
  {
    if (billing.purchase(chargeIndex)) {
      switch (chargeIndex)
      {
      case 0: 
        Items.item47Active = 1;
        paymentResult = 2;
        // Money is capped at 999999 after a purchase. Only charge 0 saves the item record; charge
        // 1 changes money alone.
        Profile.money = Math.min(Profile.money + 5000, 999999);
        saveItems();
        this.billingState = billing.getState();
        break;
      case 1: 
        Profile.money = Math.min(Profile.money + 50000, 999999);
        this.billingState = billing.getState();
        break;
      default: 
        break;
      }
    } else {
      switch (chargeIndex)
      {
      case 0: 
        paymentResult = 3;
        break;
      default: 
        break;
      }
    }
  }

  private static void loadItems()
  {
    Storage storage = new Storage("Item");
    byte[] data;
    if ((data = storage.read(1)) != null)
    {
      // The shared buffer position must be reset before the fields are read in sequence.
      Profile.bufferPos = 0;
      // Item 18 being active halves every shop price through priceDivisor, so it has to be read
      // before any price is shown.
      if ((Items.item18Active = data[Profile.bufferPos++]) == 1) {
        priceDivisor = 2;
      }
      Items.item19Active = data[Profile.bufferPos++];
      Items.item20Active = data[Profile.bufferPos++];
      Items.item47Active = data[Profile.bufferPos++];
      savedValue = Profile.readInt(data);
      for (int i = 0; i < savedTable.length; i++) {
        savedTable[i][0] = Profile.readInt(data);
      }
    }
  }

  // Record layout: four flag bytes, then savedValue and one int per table row.
  private static void saveItems()
  {
    // Size is four flag bytes, four for savedValue and four per table row; with 3 rows that is 4 +
    // 4 + 12 = 20 bytes. loadItems must read fields in this same order.
    byte[] data = new byte[8 + (savedTable.length << 2)];
    Profile.bufferPos = 0;
    Storage storage = new Storage("Item");
    data[Profile.bufferPos++] = Items.item18Active;
    data[Profile.bufferPos++] = Items.item19Active;
    data[Profile.bufferPos++] = Items.item20Active;
    data[Profile.bufferPos++] = Items.item47Active;
    Profile.writeInt(data, savedValue);
    for (int i = 0; i < savedTable.length; i++) {
      Profile.writeInt(data, savedTable[i][0]);
    }
    storage.write(1, data);
    if (game.notice == null) {
      game.notice = new Notice();
    }
    game.notice.show(GameData.messages[2]);
  }

  public final void removeEmptySlots()
  {
    // This drops the last shop tab.
    String[] tabs = new String[GameData.shopTabs.length - 1];
    for (int i = 0; i < tabs.length; i++) {
      tabs[i] = GameData.shopTabs[i];
    }
    GameData.shopTabs = tabs;
    // The list shrinks, so its selection and scroll are reset to the top.
    this.listRow = 0;
    this.listTop = 0;
    this.listState = 0;
    byte[] ids = GameData.menuIds;
    // All four of these slots are cleared, so the kept array is exactly four shorter. Any entry
    // that was already -1 would leave trailing zeros in kept.
    ids[8] = -1;
    ids[5] = -1;
    ids[6] = -1;
    ids[9] = -1;
    byte[] kept = new byte[ids.length - 4];
    int count = 0;
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != -1) {
        kept[count++] = ids[i];
      }
    }
    GameData.menuIds = kept;
  }
}
