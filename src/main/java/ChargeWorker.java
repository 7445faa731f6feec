import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one charge message for PointStore's current point: the point's text to its number. A
 * delivered message is counted down in the point record and sets PointStore.busy; a refused one
 * sets PointStore.lastError.
 */
final class ChargeWorker
  extends Thread
{
  private final PointStore owner;
  
  private ChargeWorker(PointStore store)
  {
    owner = store;
  }
  
  public final void run()
  {
    MessageConnection connection = null;
    try
    {
      connection = (MessageConnection)Connector.open("sms://" + PointStore.getFirstValue(owner));
      TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(PointStore.getSecondValue(owner));
      connection.send(message);
    }
    catch (Exception e)
    {
      PointStore.lastError = "错误402";
      close(connection);
      return;
    }
    close(connection);
    // Record 1 is the count bytes then the 4-byte little-endian total, as openStore reads it.
    byte[] counts = PointStore.getCounts(owner);
    counts[PointStore.getPointId(owner)] -= 1;
    int total = PointStore.addTotal(owner, PointStore.getUnitPrice(owner));
    for (int i = 0; i < 4; i++) {
      counts[(counts.length - 4 + i)] = ((byte)(total >> (i << 3)));
    }
    try
    {
      PointStore.setStore(owner, RecordStore.openRecordStore(PointStore.getStoreName(owner), true));
      PointStore.getStore(owner).setRecord(1, counts, 0, counts.length);
      PointStore.getStore(owner).closeRecordStore();
    }
    catch (RecordStoreException e) {}
    PointStore.busy = true;
  }
  
  private static void close(MessageConnection connection)
  {
    try
    {
      if (connection != null) {
        connection.close();
      }
    }
    catch (Exception e) {}
  }
  
  ChargeWorker(PointStore store, Object access)
  {
    this(store);
  }
}
