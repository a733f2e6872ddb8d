package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the vendor's JDBC connection type: the connections handed out by the stand-in
 * driver (over H2) are of this type, because the code casts to it.
 */
public interface OracleConnection extends Connection
{
  int PROXY_SESSION = 1;

  /**
   * Closes the connection, or with PROXY_SESSION only the proxy session opened on it.
   */
  void close(int mode) throws SQLException;
}
