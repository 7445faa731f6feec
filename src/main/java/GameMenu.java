/*
 * One Player exists at a time: load closes the previous one before opening a new track, so a
 * failed load leaves no music loaded. The volume is kept in level and applied both when setVolume
 * runs and after each successful load, so it carries over to later tracks.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: load(kind, track) prepares /music/<track>.mid (kind 1) or .wav (kind 0),
 * play starts it, and setVolume follows the volume screen's 0 .. 10.
 */
public final class GameMenu
{
  /**
   * Both arrays are indexed by kind, 0 for wav and 1 for midi; any other kind throws from the
   * array access.
   */
  private static final String[] TYPES = { "audio/x-wav", "audio/midi" };
  private static final String[] EXTENSIONS = { ".wav", ".mid" };
  /**
   * Set only after a successful prefetch; close and failed loads leave it unchanged.
   */
  public int track = -1;
  private Player player;
  /**
   * A VolumeControl level of 0 .. 100; full volume until setVolume runs.
   */
  private int level = 100;
  
  public final boolean load(int kind, int track)
  {
    close();
    InputStream in = getClass().getResourceAsStream("/music/" + track + EXTENSIONS[kind]);
    if (in == null)
    {
      return false;
    }
    try
    {
      player = Manager.createPlayer(in, TYPES[kind]);
      // Prefetching acquires the media resources now, so the start in play begins with less delay.
      player.prefetch();
      this.track = track;
      applyLevel();
      return true;
    }
    catch (IOException e)
    {
      player = null;
    }
    catch (MediaException e)
    {
      player = null;
    }
    return false;
  }
  
  public final void setVolume(byte volume)
  {
    // For example, volume 4 gives level 40.
    level = volume * 10;
    applyLevel();
  }
  
  /** Starts the loaded track, looping `loops` times (-1 = until stopped). */
  public final void play(int loops)
  {
    if (player == null)
    {
      return;
    }
    try
    {
      player.setLoopCount(loops);
      player.start();
    }
    catch (MediaException e)
    {
    }
  }
  
  public final void stop()
  {
    if (player == null)
    {
      return;
    }
    try
    {
      player.stop();
    }
    catch (MediaException e)
    {
    }
  }
  
  public final void seek(long time)
  {
    if (player == null)
    {
      return;
    }
    try
    {
      player.setMediaTime(time);
    }
    catch (MediaException e)
    {
    }
  }
  
  public final void close()
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
  }
  
  private void applyLevel()
  {
    if (player == null)
    {
      return;
    }
    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
    if (control != null)
    {
      control.setLevel(level);
    }
  }
}
