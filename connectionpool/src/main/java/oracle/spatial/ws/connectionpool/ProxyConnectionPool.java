package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;

/**
 * The pool the web-service host keeps for one data source: a user connection is a pool
 * connection with a proxy session opened for the user, in the user's workspace.
 */
public class ProxyConnectionPool extends ConnectionPoolImpl
{
  private static Logger logger = Logger.getLogger("ProxyConnectionPool");

  public ProxyConnectionPool(String jndiName)
  {
    super(jndiName);
  }

  /**
   * The first of the users names the user of the proxy session; without users the connection
   * stays the pool's own. A null workspace leaves the connection's as it is.
   */
  public void setUsersForConnection(OracleConnection conn, String[] users,
    String workspaceId) throws SQLException
  {
    if (users != null && users.length > 0)
    {
      Properties prop = new Properties();
      prop.setProperty(OracleConnection.PROXY_USER_NAME, users[0]);
      conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, prop);
    }
    setWorkspaceId(conn, workspaceId);
    logger.info("Session " + getConnectionSessionId(conn) + " for users "
      + Arrays.toString(users) + " in workspace " + workspaceId);
  }
}
