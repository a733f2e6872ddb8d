package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.Logger;

public abstract class ConnectionPoolImpl implements ConnectionPool
{
  private static Logger logger = Logger.getLogger("ConnectionPoolImpl");
  protected Vector<OracleConnection> m_proxyConnections =
    new Vector<OracleConnection>();
  protected final String m_jndiName;
  

  public ConnectionPoolImpl(String jndiName)
  {
    m_jndiName = jndiName;
  }
  
  /**
   * Returns true if the SpatialWs container should pool connections itself,
   * maintaining a pool of proxied connections.
   */
  protected boolean performOwnPooling(OracleConnection poolConnection)
  {
    // Connections of the oracle.jdbc.driver implementation are pooled by
    // SpatialWs; all others are returned to the web container.
    return (poolConnection instanceof oracle.jdbc.driver.OracleConnection);
  }

  public void relinquishUserConnection(OracleConnection conn)
    throws SQLException
  {
    // Close the proxy session opened for the user.
    conn.close(OracleConnection.PROXY_SESSION);

    // The proxy session is already closed here, so only the bare pool connection is kept or handed
    // back.
    if (performOwnPooling(conn))
    {
      // Add the proxy connection back to the pool if the SpatialWs container
      // is performing its own connection pooling.
      logger.info("Return connection to SpatialWs pool");
      m_proxyConnections.add(conn);
    } else
    {
      // Return the connection to the web container's pool.
      logger.info("Return connection to web container's connection pool");
      conn.close();
    }
  }

  public OracleConnection getUserConnection(String[] users,
    String workspaceId) throws SQLException
  {
    OracleConnection poolConnection = null;
    try 
    {
      // An empty pool is topped up with one connection from the factory, so the remove(0) below
      // always has an element to take: no other request takes it in between.
      synchronized (m_proxyConnections)
      {
        if (m_proxyConnections.size() == 0)
        {
          poolConnection = ConnectionPoolFactory.getPoolConnection(m_jndiName);
          m_proxyConnections.add(poolConnection);
        }
        if (m_proxyConnections.size() > 1)
          System.out.println("Proxy connections: " + m_proxyConnections.size());
        // Taking from the head while relinquishUserConnection appends to the tail reuses pooled
        // connections oldest-first.
        poolConnection = m_proxyConnections.remove(0);
      }
      setUsersForConnection(poolConnection, users, workspaceId);
      return poolConnection;
    } catch(SQLException sqle)
    {
    	sqle.printStackTrace(System.err);
      // A connection taken from the pool for users it could not be set for is closed, not lost.
      if (poolConnection != null)
        poolConnection.close();
      // The exception is rethrown after logging so callers still see the failure.
      throw sqle;
    }
  }
  
  public void resetWorkspaceId(OracleConnection conn) throws SQLException
  {
    // Switches the session back to the LIVE workspace.
    setWorkspaceId(conn, "LIVE");
  }
  
  public void setWorkspaceId(OracleConnection conn,
    String workspaceId) throws SQLException
  {		
    // A null workspace leaves the connection in whatever workspace it is already in.
    if (workspaceId == null)
    {
      return;
    }
    OraclePreparedStatement stmt = (OraclePreparedStatement) conn
        .prepareStatement("call DBMS_WM.GotoWorkspace(?)");
    try
    {
      stmt.setString(1, workspaceId);
      stmt.execute();
    } finally
    {
      stmt.close();
    }
    System.out.println("Setting workspace " + workspaceId + ".");
  }

  protected String getConnectionSessionId(OracleConnection poolConnection)
  {
    // Null is returned both when the query fails and when it yields no row.
    String sessionId = null;
    try 
    {
      OracleStatement stmt = (OracleStatement) poolConnection
          .createStatement();

      OracleResultSet rset = (OracleResultSet) stmt
          .executeQuery("select dbms_session.unique_session_id from dual");
      if (rset.next())
      {
        sessionId = rset.getString(1);
      }
      rset.close();
      stmt.close();
    } catch (SQLException sqle)
    {
      sqle.printStackTrace(System.err);
    }

    return sessionId;
  }
}
