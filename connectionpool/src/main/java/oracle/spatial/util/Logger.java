/*
 * Wraps java.util.logging so that each named logger maps its calls onto JUL levels: debug goes to
 * FINE, while error and fatal both go to SEVERE. A Throwable passed as the message is attached to
 * the record so its stack trace is printed. addGlobalOutputStream puts one shared stream handler
 * on the root logger. Records from any logger that still passes them to its parents' handlers then
 * also reach that stream.
 */
package oracle.spatial.util;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Named logger of all parts, over java.util.logging.
 */
public class Logger
{
  /**
   * This is the JUL logger JUL keeps for the name, so two wrappers made with one name share its
   * level and handlers.
   */
  private final java.util.logging.Logger log;
  /**
   * The handler addGlobalOutputStream last put on the root logger, or null before its first call;
   * it is only read and written under the class lock.
   */
  private static StreamHandler global;

  private Logger(String name)
  {
    log = java.util.logging.Logger.getLogger(name);
  }

  /**
   * Builds a new wrapper on each call; nothing is cached here.
   */
  public static Logger getLogger(String name)
  {
    return new Logger(name);
  }

  /**
   * Sends the messages of every logger to the given stream as well, in place of the stream given
   * before, which is closed.
   */
  public static synchronized void addGlobalOutputStream(PrintStream out)
  {
    // Flushing after each record makes messages appear in the stream at once, rather than waiting
    // in StreamHandler's buffer until a flush or close.
    StreamHandler handler = new StreamHandler(out, new SimpleFormatter())
    {
      public synchronized void publish(java.util.logging.LogRecord record)
      {
        super.publish(record);
        flush();
      }
    };
    // Records are still filtered by each logger's effective level first, so finest and debug reach
    // the stream only if the logger levels allow them.
    handler.setLevel(Level.ALL);
    // The empty name gives the root logger, the parent whose handlers see records from every
    // logger that forwards to its parents.
    java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
    // Removing the previous handler keeps each record from being written to two streams; closing
    // it also closes the stream it was given.
    if (global != null)
    {
      root.removeHandler(global);
      global.close();
    }
    root.addHandler(global = handler);
  }

  public void finest(Object msg)
  {
    write(Level.FINEST, msg);
  }

  public void debug(Object msg)
  {
    write(Level.FINE, msg);
  }

  public void info(Object msg)
  {
    write(Level.INFO, msg);
  }

  public void warn(Object msg)
  {
    write(Level.WARNING, msg);
  }

  public void error(Object msg)
  {
    write(Level.SEVERE, msg);
  }

  /**
   * Unlike write, which names the logger as the source class and no method, this records the
   * caller's own class and method.
   */
  public void error(String className, String method, String msg)
  {
    log.logp(Level.SEVERE, className, method, msg);
  }

  public void fatal(Object msg)
  {
    write(Level.SEVERE, msg);
  }

  private void write(Level level, Object msg)
  {
    // A Throwable is logged under its toString text with itself attached; any other object goes
    // through String.valueOf, so null logs as "null".
    if (msg instanceof Throwable)
      log.logp(level, log.getName(), null, msg.toString(), (Throwable) msg);
    else
      log.logp(level, log.getName(), null, String.valueOf(msg));
  }
}
