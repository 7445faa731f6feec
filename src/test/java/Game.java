import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;

/** Drives the running game as a player would: keys in, the game's own state out. */
final class Game
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int FRAME = 70;

  interface Condition
  {
    boolean holds();
  }

  /** Starts Main in the emulator (once per test JVM) and returns its canvas. */
  static GameCanvas start()
  {
    Emu.start("Main");
    waitFor("the game canvas is shown", new Condition()
    {
      public boolean holds()
      {
        return canvasOrNull() != null;
      }
    }, 20000);
    return canvas();
  }

  private static GameCanvas canvasOrNull()
  {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      return null;
    }
    Object d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    return d instanceof GameCanvas ? (GameCanvas) d : null;
  }

  /** Starts the game and waits out the logos and the opening until the title menu shows. */
  static GameCanvas toTitle()
  {
    GameCanvas c = start();
    waitFor("the title menu", new Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == -6 && GameCanvas.nextScreen == -6;
      }
    }, 40000);
    return c;
  }

  static GameCanvas canvas()
  {
    return canvasOrNull();
  }

  static void waitFor(String what, Condition c, long ms)
  {
    long end = System.currentTimeMillis() + ms;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting until " + what + " (screen " + GameCanvas.screenId + ")");
      }
      sleep(20);
    }
  }

  static void waitForScreen(final int id)
  {
    waitFor("screen " + id, new Condition()
    {
      public boolean holds()
      {
        return GameCanvas.screenId == id && GameCanvas.nextScreen == id;
      }
    }, 15000);
  }

  static void waitForState(final int state)
  {
    waitFor("battle state " + state, new Condition()
    {
      public boolean holds()
      {
        return GameCanvas.game != null && GameCanvas.game.currentState == state && GameCanvas.game.newState == state;
      }
    }, 20000);
  }

  /** Waits until the given level plays (battle state 41 on the gameplay screen), closing a message box on the way. */
  static void waitForPlay(final int level)
  {
    waitFor("play on level " + level, new Condition()
    {
      public boolean holds()
      {
        if (GameCanvas.game.currentState == 55) {
          press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        }
        return BattleMenu.currentLevel == level && GameCanvas.game.currentState == 41 && GameCanvas.game.newState == 41
            && GameCanvas.screenId == -7;
      }
    }, 20000);
  }

  /** A new game from the title: the story pages are skipped and the tutorial (level 1) plays. */
  static void newGame()
  {
    toTitle();
    press(javax.microedition.lcdui.Canvas.KEY_NUM5);
    waitForScreen(3);
    for (int i = 0; i < 40 && GameCanvas.nextScreen == 3; i++) {
      press(RIGHT_SOFT);
    }
    waitForPlay(1);
  }

  /** Loads a level straight away, as the world map does on its keys (those are tested in LevelLoadTest), and waits until it plays. */
  static void loadLevel(int level)
  {
    BattleMenu.currentLevel = (short) level;
    GameCanvas.game.newState = 40;
    waitForPlay(level);
  }

  /**
   * Walks up from x, y, a step at a time, while the game plays (a message on the way takes a key).
   * The stage's enemies may not end the walk: the player is kept far above any blows, and no unit in
   * the way may push it aside: each step starts at x, y.
   */
  static void walkUpInto(int x, int y, int steps)
  {
    GameCanvas c = canvas();
    for (int i = 0; i < steps && (GameCanvas.game.currentState == 41 || GameCanvas.game.currentState == 55); i++) {
      if (GameCanvas.game.currentState == 55) {
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        continue;
      }
      player().maxHp = player().hp = 99999;
      player().posX = x;
      player().posY = y;
      c.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM2);
      sleep(300);
      c.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM2);
      sleep(100);
    }
  }

  /**
   * Weakens the player beside a living enemy away from the level's sides until the death requests the
   * given battle state; when the companion has left none such living, the fallen enemies come back as
   * their respawn brings them.
   */
  static void dieBesideAnEnemy(final int state)
  {
    final World w = GameCanvas.game.world;
    final Sprite p = player();
    waitFor("the player's death", new Condition()
    {
      public boolean holds()
      {
        for (int i = 0; i < w.spriteCount && enemyAwayFromTheSides() == null && p.hp > 0; i++) {
          if (w.sprites[i].kind == 2) {
            w.sprites[i].hp = w.sprites[i].maxHp;
            GameCanvas.game.setUnitAction(i, w.sprites[i].defaultState);
          }
        }
        Sprite e = enemyAwayFromTheSides();
        if (e != null && p.hp > 0) {
          // stand beside the enemy, weak
          p.hp = 1;
          p.posX = e.posX - 20;
          p.posY = e.posY;
        }
        return GameCanvas.game.currentState == state;
      }
    }, 20000);
  }

  /** A living enemy at least 40 px from either side of the level: one at a side has no room to come at the player and strike. */
  private static Sprite enemyAwayFromTheSides()
  {
    World w = GameCanvas.game.world;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].kind == 2 && w.sprites[i].hp > 0 && w.sprites[i].posX >= 40 && w.sprites[i].posX <= w.columns * w.tileSize - 40) {
        return w.sprites[i];
      }
    }
    return null;
  }

  static Sprite livingEnemy()
  {
    World w = GameCanvas.game.world;
    for (int i = 0; i < w.spriteCount; i++) {
      if (w.sprites[i].kind == 2 && w.sprites[i].hp > 0) {
        return w.sprites[i];
      }
    }
    return null;
  }

  /** Beats an enemy by keys, weakened first, the player kept alive. */
  static void beat(Sprite e)
  {
    Sprite p = player();
    for (int k = 0; k < 10 && e.kind == 2 && e.hp > 0; k++) {
      e.hp = 1;
      p.hp = p.maxHp;
      p.posX = e.posX - 25;
      p.posY = e.posY;
      p.direction = 1;
      press(javax.microedition.lcdui.Canvas.KEY_NUM5);
    }
  }

  static Sprite player()
  {
    World w = GameCanvas.game.world;
    return w.sprites[w.playerIndex];
  }

  /** One key press and release, then a few frames for the game to act on it. */
  static void press(int keyCode)
  {
    GameCanvas c = canvas();
    c.keyPressed(keyCode);
    sleep(2 * FRAME);
    c.keyReleased(keyCode);
    sleep(2 * FRAME);
  }

  static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }
}
