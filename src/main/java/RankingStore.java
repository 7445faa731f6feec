import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The hall's ranking tables, one page per title, each holding the best ROWS scores. Page p is
 * record p + 1 of the "Ranking" store: the row count, then a score and a name per row, best first.
 */
final class RankingStore
{
  private static final int ROWS = 10;
  private RecordStore store;
  private String[] titles;
  private int minScore;
  private int maxScore;
  private int[][] scores;
  private String[][] names;
  private int[] used;
  
  RankingStore(MIDlet app)
  {
    try
    {
      store = RecordStore.openRecordStore("Ranking", true);
    }
    catch (RecordStoreException e) {}
  }
  
  /**
   * Sets the page titles and the score range a row accepts, and reads each page's rows; a page
   * with no record yet gets an empty one.
   */
  public final void init(String[] data, int start, int count)
  {
    titles = data;
    minScore = start;
    maxScore = count;
    scores = new int[titles.length][ROWS];
    names = new String[titles.length][ROWS];
    used = new int[titles.length];
    for (int p = 0; p < titles.length; p++) {
      try
      {
        if (p < store.getNumRecords())
        {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(p + 1)));
          used[p] = in.readInt();
          for (int r = 0; r < used[p]; r++)
          {
            scores[p][r] = in.readInt();
            names[p][r] = in.readUTF();
          }
        }
        else
        {
          save(p);
        }
      }
      catch (Exception e)
      {
        used[p] = 0;
      }
    }
  }
  
  /**
   * Null when there is no table for the page.
   */
  public final String getTitle(int page)
  {
    if ((titles == null) || (page < 0) || (page >= titles.length)) {
      return null;
    }
    return titles[page];
  }
  
  public final int getPageCount()
  {
    if (titles == null) {
      return 0;
    }
    return titles.length;
  }
  
  /**
   * Score and name pairs, best last; empty rows are null.
   */
  public final String[] getRows(int page)
  {
    String[] rows = new String[ROWS << 1];
    for (int r = 0; r < used[page]; r++)
    {
      rows[((ROWS - 1 - r) << 1)] = "" + scores[page][r];
      rows[((ROWS - 1 - r) << 1) + 1] = names[page][r];
    }
    return rows;
  }
  
  public final boolean qualifies(int page, int score)
  {
    if ((score < minScore) || (score > maxScore)) {
      return false;
    }
    return (used[page] < ROWS) || (score > scores[page][(ROWS - 1)]);
  }
  
  /**
   * Puts the score below every equal or better one and returns its zero-based rank.
   */
  public final int insert(int page, String name, int score)
  {
    int rank = 0;
    while ((rank < used[page]) && (scores[page][rank] >= score)) {
      rank++;
    }
    if (used[page] < ROWS) {
      used[page] += 1;
    }
    for (int r = used[page] - 1; r > rank; r--)
    {
      scores[page][r] = scores[page][(r - 1)];
      names[page][r] = names[page][(r - 1)];
    }
    scores[page][rank] = score;
    names[page][rank] = name;
    save(page);
    return rank;
  }
  
  private void save(int page)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(used[page]);
      for (int r = 0; r < used[page]; r++)
      {
        out.writeInt(scores[page][r]);
        out.writeUTF(names[page][r]);
      }
      byte[] record = bytes.toByteArray();
      if (page < store.getNumRecords()) {
        store.setRecord(page + 1, record, 0, record.length);
      } else {
        store.addRecord(record, 0, record.length);
      }
    }
    catch (Exception e) {}
  }
}
