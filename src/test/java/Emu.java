import org.microemu.app.Headless;

/** Starts MicroEmulator once per test JVM, headless, the way the README starts the game; with a MIDlet class it runs it. */
final class Emu
{
  private static boolean started;

  static synchronized void start(final String midlet)
  {
    if (started) {
      return;
    }
    started = true;
    System.setProperty("java.awt.headless", "true");
    Thread t = new Thread(new Runnable()
    {
      public void run()
      {
        String[] base = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", "game.jad" };
        String[] args = base;
        if (midlet != null) {
          args = new String[base.length + 1];
          System.arraycopy(base, 0, args, 0, base.length);
          args[base.length] = midlet;
        }
        Headless.main(args);
      }
    });
    t.setDaemon(true);
    t.start();
    try {
      t.join(20000);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }
}
