/*
 * Reads charge points from GameHall.findValue entries named by the point index, each a
 * comma-separated line whose second field is the unit price and fourth the message count. A count
 * per point and a running total are kept in record 1 of a RecordStore, which the constructor loads
 * or rebuilds. describePoint parses a point, sets lastError or the price text, and startLoad then
 * takes its first and third fields and starts a ChargeWorker built from this instance. The static
 * accessors expose the private fields through a PointStore argument.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PointStore
{
  private MIDlet midlet;
  public static boolean busy;
  private RecordStore store;
  private String storeName;
  private byte[] counts;
  private String secondValue;
  private String firstValue;
  private ChargeWorker worker;
  private int pointId;
  private int total;
  private int unitPrice;
  /**
   * Fragments joined by describePoint: 0 to 3 form the full-price text, and 4, 5, 2 and 3 form the
   * progress text.
   */
  private static String[] labels = { "仅需", "元，需发送短信", "条，", "元/条，不含通信费。", "您已发送", "条，还需发送" };
  /**
   * Holds describePoint's last error code; startLoad does nothing while it is set, and select
   * clears it.
   */
  public static String lastError = null;
  
  public PointStore(MIDlet ms)
  {
    midlet = ms;
    openStore();
  }
  
  public final String describePoint(int pidx)
  {
    int p1 = 0;int p2 = 0;String s1 = null;String s3 = null;
    String props;
    if ((props = GameHall.findValue(new StringBuffer().append("计费点_信息_").append(pidx).toString())) == "")
    {
      lastError = null;lastError = "错误405";
      return "错误405";
    }
    if (((p1 = props.indexOf(",")) == -1) || (p1 == props.length() - 1))
    {
      lastError = null;lastError = "错误406";
      return "错误406";
    }
    if (((p2 = props.indexOf(",", p1 + 1)) == -1) || (p2 == props.length() - 1))
    {
      lastError = null;lastError = "错误406";
      return "错误406";
    }
    // The unit price is the field between the first and second commas; describePoint keeps it at
    // least 1 for getUnitPrice.
    s1 = props.substring(p1 + 1, p2).trim();
    try
    {
      unitPrice = Math.max(1, Integer.parseInt(s1));
    }
    catch (NumberFormatException e)
    {
      lastError = null;lastError = "错误406";
      return "错误406";
    }
    int c;
    int cn;
    // The count is everything after the third comma; a missing, empty or non-numeric count becomes
    // 1.
    if (((c = props.indexOf(",", p2 + 1)) != -1) && (c != props.length() - 1))
    {
      s3 = props.substring(c + 1, props.length()).trim();
      try
      {
        cn = Math.max(1, Integer.parseInt(s3));
      }
      catch (NumberFormatException e)
      {
        cn = 1;s3 = "1";
      }
    }
    else
    {
      cn = 1;s3 = "1";
    }
    // A stored count of zero or less is refilled with the parsed count.
    if (counts[pidx] <= 0) {
      counts[pidx] = ((byte)cn);
    }
    // For "a, 2, b, 3" with a stored count of 3 the text is labels 0, 6, labels 1, 3, labels 2, 2,
    // labels 3; with a stored count of 1 it is labels 4, 2, labels 5, 1, labels 2, 2, labels 3.
    if ((cn == 1) || (counts[pidx] == cn)) {
      return new StringBuffer().append(labels[0]).append(cn * unitPrice).append(labels[1]).append(s3).append(labels[2]).append(s1).append(labels[3]).toString();
    }
    return new StringBuffer().append(labels[4]).append(cn - counts[pidx]).append(labels[5]).append(counts[pidx]).append(labels[2]).append(s1).append(labels[3]).toString();
  }
  
  public final void startLoad(int pidx)
  {
    int p1 = 0;int p2 = 0;
    if (lastError != null) {
      return;
    }
    String props = GameHall.findValue(new StringBuffer().append("计费点_信息_").append(pidx).toString());
    p1 = props.indexOf(",");
    firstValue = props.substring(0, p1).trim();
    p2 = props.indexOf(",", p1 + 1);
    secondValue = props.substring(p2 + 1, props.indexOf(",", p2 + 1)).trim();
    // busy and pointId are set before the worker thread starts.
    busy = false;
    pointId = pidx;
    worker = null;
    worker = new ChargeWorker(this, null);
    worker.start();
  }
  
  public final int getTotal()
  {
    return total;
  }
  
  public final byte getCount(int pidx)
  {
    return counts[pidx];
  }
  
  public final boolean isLoading()
  {
    if (worker == null) {
      return false;
    }
    // True only while a started worker thread is still running; stopWorker only drops the
    // reference and does not stop the thread.
    return worker.isAlive();
  }
  
  public final void stopWorker()
  {
    worker = null;
  }
  
  /**
   * Called as the hall closes on a point: the point's error is dropped, so the next entry
   * describes and sends again.
   */
  public final void select(int pidx)
  {
    lastError = null;
  }
  
  private void openStore()
  {
    int count = 0;
    try
    {
      storeName = new StringBuffer().append("~").append(midlet.getAppProperty("MIDlet-Name")).toString();
    }
    catch (Exception e) {}
    // Names longer than 8 characters are cut to 7 plus "~", giving 8.
    if (storeName.length() > 8) {
      storeName = new StringBuffer().append(storeName.substring(0, 7)).append("~").toString();
    }
    String path;
    // count ends one past the first index whose value is "": with entries 0 to 2 and an empty 3 it
    // is 4, so the record is 8 bytes and slot 3 defaults to 1.
    do
    {
      path = GameHall.findValue(new StringBuffer().append("计费点_信息_").append(count).toString());
      count++;
    } while (path != "");
    try
    {
      store = null;
      store = RecordStore.openRecordStore(storeName, true);
    }
    catch (RecordStoreException e) {}
    if (store == null) {
      return;
    }
    try
    {
      counts = null;
      counts = store.getRecord(1);
    }
    catch (RecordStoreException e) {}
    // Record 1 holds one count byte per slot, then total in 4 little-endian bytes: 16, 39, 0, 0
    // gives 10000. Any other length rebuilds defaults and resets total.
    if ((counts != null) && (counts.length == count + 4))
    {
      total = 0;
      for (int ii = 0; ii < 4; ii++) {
        total |= (counts[(count + ii)] & 0xFF) << (ii << 3);
      }
    }
    else
    {
      counts = new byte[count + 4];
      for (int i = 0; i < count; i++)
      {
        String record;
        if ((record = GameHall.findValue(new StringBuffer().append("计费点_信息_").append(i).toString())) == "")
        {
          counts[i] = 1;
        }
        else
        {
          int index = -1;
          // Steps through up to three commas, so index ends on the third and the count field
          // matches describePoint's.
          for (int j = 2; (j >= 0) && ((index = record.indexOf(",", index + 1)) != -1) && (index != record.length() - 1); j--) {}
          if ((index == -1) || (index == record.length() - 1)) {
            counts[i] = 1;
          } else {
            try
            {
              counts[i] = ((byte)Math.max(1, Integer.parseInt(record.substring(index + 1, record.length()).trim())));
            }
            catch (NumberFormatException e)
            {
              counts[i] = 1;
            }
          }
        }
      }
      total = 0;
      try
      {
        // The first save adds the record, which RMS numbers 1; later saves overwrite record 1.
        if (store.getNumRecords() > 0) {
          store.setRecord(1, counts, 0, counts.length);
        } else {
          store.addRecord(counts, 0, counts.length);
        }
      }
      catch (RecordStoreException e) {}
    }
    // The store is closed here, though the field still refers to it for getStore and setStore.
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException e) {}
  }
  
  static String getFirstValue(PointStore ps)
  {
    return ps.firstValue;
  }
  
  static String getSecondValue(PointStore ps)
  {
    return ps.secondValue;
  }
  
  static byte[] getCounts(PointStore ps)
  {
    return ps.counts;
  }
  
  static int getPointId(PointStore ps)
  {
    return ps.pointId;
  }
  
  /**
   * Changes only the field; nothing in this method writes the record.
   */
  static int addTotal(PointStore ps, int n)
  {
    ps.total += n;
    return ps.total;
  }
  
  static int getUnitPrice(PointStore ps)
  {
    return ps.unitPrice;
  }
  
  static int totalOf(PointStore ps)
  {
    return ps.total;
  }
  
  static RecordStore setStore(PointStore ps, RecordStore rs)
  {
    ps.store = rs;
    return ps.store;
  }
  
  static String getStoreName(PointStore ps)
  {
    return ps.storeName;
  }
  
  static RecordStore getStore(PointStore ps)
  {
    return ps.store;
  }
}
