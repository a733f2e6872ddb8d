package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the vendor's JDBC connection type: the connections handed out by the stand-in
 * driver (over H2) are of this type, because the code casts to it.
 */
public interface OracleConnection extends Connection
{
  int PROXY_SESSION = 1;
  int PROXYTYPE_USER_NAME = 1;
  String PROXY_USER_NAME = "PROXY_USER_NAME";

  /**
   * Opens a proxy session on the connection: of type PROXYTYPE_USER_NAME for the user named by
   * PROXY_USER_NAME in prop.
   */
  void openProxySession(int type, Properties prop) throws SQLException;

  /**
   * Closes the connection, or with PROXY_SESSION only the proxy session opened on it.
   */
  void close(int mode) throws SQLException;
}
