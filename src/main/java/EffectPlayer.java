/*
 * Scene events are parsed once per id and kept in cache, so replaying a scene reuses the same
 * EntityRef array. play points scene and position at it, update advances position, and reset or
 * the end of the list clears scene. The constructor must run before update, which reaches the game
 * only through the static game field. All sound effects share one Player, which each playEffect
 * replaces.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the scripted scenes and the sound effects. A scene is /scenes/<n>.txt, one event per
 * line in EntityRef.read's word order. update() (called every frame of states 41 and 46) applies
 * its events in order through BattleMenu.applyEvent and stops for the frame after an event that
 * requests another state; now() is the position to resume at with playScene once that state is
 * done. A sound effect is /sound/<n>.wav.
 */
public final class EffectPlayer
{
  private static BattleMenu game;
  /**
   * Scene id to parsed events; failed loads are not stored, so a missing scene is looked up again
   * on each play.
   */
  private static Hashtable cache = new Hashtable();
  private static EntityRef[] scene;
  private static int position;
  private static Player sound;
  
  public EffectPlayer(BattleMenu game)
  {
    EffectPlayer.game = game;
  }
  
  public static void play(int id)
  {
    // A scene that cannot be loaded leaves scene null, so nothing plays and now() returns -1.
    scene = load(id);
    position = 0;
  }
  
  public static void playScene(int at)
  {
    position = at;
  }
  
  /** The position to resume the scene at; -1 when no scene plays. */
  public static int now()
  {
    return scene == null ? -1 : position;
  }
  
  public static boolean isPlaying()
  {
    return scene != null;
  }
  
  public static void update()
  {
    // The state before this frame's events; any change means an event asked for another state.
    int state = game.newState;
    while (scene != null && position < scene.length)
    {
      // The post-increment means position already points past the event when the loop breaks, so
      // the state-changing event is not run again on resume.
      EntityRef event = scene[position++];
      game.applyEvent(event, game.findTargetIndex(event, -1, -1), -1);
      if (game.newState != state)
      {
        break;
      }
    }
    // Reaching the end, even through a break on the last event, drops the scene, so now() then
    // gives -1.
    if (scene != null && position >= scene.length)
    {
      scene = null;
    }
  }
  
  public static void reset()
  {
    scene = null;
    position = 0;
  }
  
  public static void clearCache()
  {
    cache.clear();
    reset();
  }
  
  public static void playEffect(int id)
  {
    if (!GameCanvas.soundEnabled)
    {
      return;
    }
    // Closing the previous player first keeps one effect sounding at a time; a new effect cuts off
    // the last.
    if (sound != null)
    {
      sound.close();
      sound = null;
    }
    InputStream in = EffectPlayer.class.getResourceAsStream("/sound/" + id + ".wav");
    if (in == null)
    {
      return;
    }
    try
    {
      sound = Manager.createPlayer(in, "audio/x-wav");
      sound.realize();
      VolumeControl control = (VolumeControl) sound.getControl("VolumeControl");
      if (control != null)
      {
        // For example, volume 7 sets level 70 on VolumeControl's 0 .. 100 scale.
        control.setLevel(GameCanvas.volume * 10);
      }
      sound.start();
    }
    catch (IOException e)
    {
      sound = null;
    }
    catch (MediaException e)
    {
      sound = null;
    }
  }
  
  private static EntityRef[] load(int id)
  {
    Integer key = new Integer(id);
    EntityRef[] events = (EntityRef[]) cache.get(key);
    if (events != null)
    {
      return events;
    }
    InputStream in = EffectPlayer.class.getResourceAsStream("/scenes/" + id + ".txt");
    if (in == null)
    {
      return null;
    }
    Vector list = new Vector();
    try
    {
      StringBuffer line = new StringBuffer();
      int c;
      // Each byte read becomes one char; the -1 branch also ends a last line that has no newline.
      do
      {
        c = in.read();
        if (c == '\n' || c == -1)
        {
          String[] words = split(line.toString().trim());
          // Blank lines produce no event.
          if (words.length > 0)
          {
            EntityRef event = new EntityRef();
            event.read(words, 0);
            list.addElement(event);
          }
          line.setLength(0);
        }
        else
        {
          line.append((char) c);
        }
      }
      while (c != -1);
      in.close();
    }
    catch (IOException e)
    {
      return null;
    }
    events = new EntityRef[list.size()];
    list.copyInto(events);
    cache.put(key, events);
    return events;
  }
  
  private static String[] split(String s)
  {
    Vector words = new Vector();
    int start = -1;
    // Running to s.length() inclusive closes the final word, and runs of spaces give no empty
    // words: "3 0  1 2" gives four words.
    for (int i = 0; i <= s.length(); i++)
    {
      if (i == s.length() || s.charAt(i) == ' ')
      {
        if (start >= 0)
        {
          words.addElement(s.substring(start, i));
          start = -1;
        }
      }
      else if (start < 0)
      {
        start = i;
      }
    }
    String[] result = new String[words.size()];
    words.copyInto(result);
    return result;
  }
}
