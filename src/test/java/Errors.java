import java.io.OutputStream;
import java.io.PrintStream;

/** Watches the JVM's output for exceptions that the emulator prints when the game's paint throws. */
final class Errors
{
  private static final StringBuffer seen = new StringBuffer();
  private static boolean installed;

  static synchronized void install()
  {
    if (installed) {
      return;
    }
    installed = true;
    System.setErr(tee(System.err));
    System.setOut(tee(System.out));
  }

  private static PrintStream tee(final PrintStream to)
  {
    return new PrintStream(new OutputStream()
    {
      private final StringBuffer line = new StringBuffer();

      public void write(int b)
      {
        to.write(b);
        if (b == '\n') {
          String s = line.toString();
          line.setLength(0);
          if (s.startsWith("java.lang.") && (s.indexOf("Exception") > 0 || s.indexOf("Error") > 0)) {
            synchronized (seen) {
              seen.append(s).append('\n');
            }
          }
        } else {
          line.append((char) b);
        }
      }
    }, true);
  }

  /** The exceptions printed since the last call, or "" when none. */
  static String take()
  {
    synchronized (seen) {
      String s = seen.toString();
      seen.setLength(0);
      return s;
    }
  }
}
