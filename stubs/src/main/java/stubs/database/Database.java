package stubs.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the vendor's database: one H2 database in its compatibility mode for the vendor's
 * SQL, whose URL is the system property stubs.db.url (default: an in-memory database named
 * MDSYS). Every vendor URL the code uses reaches it, never the host in the code. When first opened
 * it gets what the vendor's database has built in (mdsys.sql beside this class), the network
 * engine stand-in's tables (network.sql) and the scripts of stubs.db.scripts. A user named by
 * the code is its own schema, as there.
 */
public class Database
{
  public static final String URL_PROPERTY = "stubs.db.url";
  /**
   * Class-path scripts (comma-separated, in the vendor's SQL) run after those beside this class,
   * e.g. sample data.
   */
  public static final String SCRIPTS_PROPERTY = "stubs.db.scripts";

  /** H2 settings the stand-in needs, added to every URL. */
  private static final String SETTINGS =
    ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;NON_KEYWORDS=OFFSET,VALUE";

  /** One session kept open per database, so that an in-memory one lives as long as the JVM. */
  private static final Map<String, Connection> opened = new HashMap<String, Connection>();

  public static String url()
  {
    return System.getProperty(URL_PROPERTY, "jdbc:h2:mem:MDSYS") + SETTINGS;
  }

  /**
   * A new session, in the schema of the given user (made if missing); null or "" keeps the
   * default schema.
   */
  public static Connection connect(String user) throws SQLException
  {
    Connection conn = open();
    if (user != null && user.trim().length() > 0)
      Sessions.setSchema(conn, user.trim().toUpperCase());
    return Jdbc.wrap(conn, false);
  }

  /**
   * The in-database connection: inside a Java function called from SQL the calling session's
   * own (closing it does nothing), elsewhere a new session.
   */
  public static Connection inDatabase() throws SQLException
  {
    Connection session = new org.h2.Driver().connect("jdbc:default:connection", null);
    return session != null ? Jdbc.wrap(session, true) : connect(null);
  }

  /**
   * Runs the statements of a script (each ends with ';' at the end of a line; lines starting
   * with "--" are comments) on the given connection.
   */
  public static void runScript(Connection conn, InputStream script)
    throws IOException, SQLException
  {
    BufferedReader in =
      new BufferedReader(new InputStreamReader(script, StandardCharsets.UTF_8));
    Statement st = conn.createStatement();
    StringBuilder sql = new StringBuilder();
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      if (line.trim().startsWith("--"))
        continue;
      sql.append(line).append('\n');
      if (line.trim().endsWith(";"))
      {
        st.execute(sql.substring(0, sql.lastIndexOf(";")));
        sql.setLength(0);
      }
    }
    st.close();
    in.close();
  }

  private static synchronized Connection open() throws SQLException
  {
    String url = url();
    Properties info = new Properties();
    if (!url.toUpperCase().contains(";USER="))
    {
      info.setProperty("user", "sa");
      info.setProperty("password", "");
    }
    org.h2.Driver h2 = new org.h2.Driver();
    if (!opened.containsKey(url))
    {
      Connection first = h2.connect(url, info);
      try
      {
        runScript(first, Database.class.getResourceAsStream("mdsys.sql"));
        runScript(first, Database.class.getResourceAsStream("tab.sql"));
        runScript(first, Database.class.getResourceAsStream("rdf.sql"));
        runScript(first, Database.class.getResourceAsStream("network.sql"));
        runScript(first, Database.class.getResourceAsStream("sessions.sql"));
        for (String script : System.getProperty(SCRIPTS_PROPERTY, "").split(","))
          if (!script.trim().isEmpty())
            runScript(Jdbc.wrap(first, true),
              Thread.currentThread().getContextClassLoader().getResourceAsStream(script.trim()));
      } catch (IOException e)
      {
        throw new SQLException(e);
      }
      opened.put(url, first);
    }
    return h2.connect(url, info);
  }
}
