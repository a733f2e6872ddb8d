package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public interface ConnectionPool
{
  /**
   * Opens the proxy session of the users on a pool connection and goes to the workspace.
   */
  void setUsersForConnection(OracleConnection conn, String[] users,
    String workspaceId) throws SQLException;
}
