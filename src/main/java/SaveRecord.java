import javax.microedition.rms.RecordStore;

/**
 * One record store of the game, opened by name for each read or write.
 */
public final class SaveRecord
{
  private String name;

  public SaveRecord(String name)
  {
    this.name = name;
  }

  // Returns the record, or null when the store or the record does not exist.
  public final byte[] read(int id)
  {
    byte[] data = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      if (store.getNumRecords() >= id)
      {
        data = store.getRecord(id);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  // Records are numbered from 1 in the order they were added, so the missing ones up to id are
  // added first.
  public final void write(int id, byte[] data)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      while (store.getNumRecords() < id)
      {
        store.addRecord(data, 0, data.length);
      }
      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }
}
