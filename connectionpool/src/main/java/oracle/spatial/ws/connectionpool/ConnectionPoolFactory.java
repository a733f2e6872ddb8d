/*
 * Looks up a JDBC DataSource by JNDI name and returns one of its connections cast to the driver's
 * OracleConnection type. A failed lookup is rethrown as an SQLException that carries the cause.
 */
package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

public class ConnectionPoolFactory
{
  /**
   * Takes a connection from the container's data source of that JNDI name.
   */
  public static OracleConnection getPoolConnection(String jndiName)
    throws SQLException
  {
    try
    {
      DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
      // Any data source whose connections do not implement OracleConnection fails this cast with a
      // ClassCastException.
      return (OracleConnection) ds.getConnection();
    } catch (NamingException ne)
    {
      throw new SQLException("No data source " + jndiName, ne);
    }
  }
}
