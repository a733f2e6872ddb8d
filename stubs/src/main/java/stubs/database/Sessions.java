package stubs.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import oracle.jdbc.OracleConnection;

/**
 * Stand-in for the vendor database's session features the parts use: workspaces (DBMS_WM), the
 * session id (DBMS_SESSION) and proxy sessions. A session's workspace is its variable
 * @WM_WORKSPACE. A proxy session opened for a user works in that user's schema, as a session of
 * the user would; closing it goes back to the schema the connection had before.
 */
public class Sessions
{
  /** The schema each H2 session had before its proxy session was opened. */
  private static final Map<Connection, String> proxied =
    Collections.synchronizedMap(new WeakHashMap<Connection, String>());

  /** DBMS_WM.GotoWorkspace(workspace) */
  public static void gotoWorkspace(Connection conn, String workspace) throws SQLException
  {
    PreparedStatement st = conn.prepareStatement("SET @WM_WORKSPACE = ?");
    st.setString(1, workspace);
    st.execute();
    st.close();
  }

  /** DBMS_SESSION.UNIQUE_SESSION_ID: the session's id, in hexadecimal. */
  public static String uniqueSessionId(Connection conn) throws SQLException
  {
    Statement st = conn.createStatement();
    ResultSet rs = st.executeQuery("SELECT SESSION_ID()");
    rs.next();
    String id = String.format("%08X", rs.getInt(1));
    st.close();
    return id;
  }

  static void openProxySession(Connection session, Properties prop) throws SQLException
  {
    String user = prop.getProperty(OracleConnection.PROXY_USER_NAME);
    proxied.putIfAbsent(session, session.getSchema());
    setSchema(session, user.trim().toUpperCase());
  }

  static void closeProxySession(Connection session) throws SQLException
  {
    String schema = proxied.remove(session);
    if (schema != null)
      setSchema(session, schema);
  }

  static void setSchema(Connection session, String name) throws SQLException
  {
    String schema = "\"" + name.replace("\"", "") + "\"";
    Statement st = session.createStatement();
    st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
    st.execute("SET SCHEMA " + schema);
    st.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
    st.close();
  }
}
