/*
 * Tests ProxyConnectionPool through two data sources bound in JNDI: one hands out the driver's own
 * connections, the other wraps each in a dynamic proxy, as a container might. Together the tests
 * check these points: a user connection carries the user's schema and workspace and is kept open
 * for reuse after release; proxied connections are closed on release; two concurrent requests
 * never share one pooled connection; and a connection whose user cannot be set ends up closed.
 */
package oracle.spatial.ws.connectionpool;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the pool of the web-service host on the stand-in database, its data sources bound in JNDI
class ProxyConnectionPoolTest {
  /**
   * Runs once, before any test, so both JNDI names resolve in every test.
   */
  @BeforeAll
  static void bind() throws Exception {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:orcl");
    ds.setUser("wspool");
    InitialContext ctx = new InitialContext();
    // The jdbc subcontext must exist before names under "jdbc/" can be bound.
    ctx.createSubcontext("jdbc");
    ctx.bind("jdbc/PoolTestDS", ds);
    // a container's data source, whose connections are not the driver's own class
    ctx.bind("jdbc/ContainerPoolTestDS", Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (p, m, a) -> {
      // Every call on this data source, whatever its method, opens a new driver connection and
      // returns it wrapped.
      Connection conn = ds.getConnection();
      // The wrapper forwards each OracleConnection method to the real connection by reflection, so
      // the pool gets an object whose class is not the driver's.
      return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { OracleConnection.class }, (p2, m2, a2) -> m2.invoke(conn, a2));
    }));
  }

  /**
   * Returns the first column of the first row as a string; the query must return at least one row.
   */
  static String value(Connection conn, String sql) throws Exception {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getString(1);
  }

  @Test
  void ownConnectionsGetTheUsersSessionAndWorkspaceAndAreReused() throws Exception {
    ProxyConnectionPool pool = new ProxyConnectionPool("jdbc/PoolTestDS");
    // The schema reads as the proxy user in upper case, which shows the proxy session is open.
    OracleConnection conn = pool.getUserConnection(new String[] { "scott" }, "DRAFT");
    assertEquals("SCOTT", conn.getSchema());
    assertEquals("DRAFT", value(conn, "select @WM_WORKSPACE from dual"));
    assertEquals(value(conn, "select dbms_session.unique_session_id from dual"), pool.getConnectionSessionId(conn));

    // After release the connection stays open and is back as the pool's own user, WSPOOL.
    pool.relinquishUserConnection(conn);
    assertFalse(conn.isClosed());
    assertEquals("WSPOOL", conn.getSchema());
    // a null workspace leaves the one the connection is in
    assertSame(conn, pool.getUserConnection(null, null));
    assertEquals("DRAFT", value(conn, "select @WM_WORKSPACE from dual"));
    pool.resetWorkspaceId(conn);
    assertEquals("LIVE", value(conn, "select @WM_WORKSPACE from dual"));
  }

  /**
   * With the proxied data source, release closes the connection, and the next request gets a
   * different object.
   */
  @Test
  void containerConnectionsGoBackToTheContainer() throws Exception {
    ProxyConnectionPool pool = new ProxyConnectionPool("jdbc/ContainerPoolTestDS");
    OracleConnection conn = pool.getUserConnection(new String[] { "scott" }, null);
    assertEquals("SCOTT", conn.getSchema());
    pool.relinquishUserConnection(conn);
    assertTrue(conn.isClosed());
    assertNotSame(conn, pool.getUserConnection(null, null));
  }

  @Test
  void twoRequestsOnAPoolOfOneConnectionGetOneEach() throws Exception {
    ProxyConnectionPool pool = new ProxyConnectionPool("jdbc/PoolTestDS");
    // Taking and releasing one connection leaves exactly one connection in the pool.
    pool.relinquishUserConnection(pool.getUserConnection(null, null));
    // the pool's size is slow to read, so both requests look at its one connection before either takes it
    pool.m_proxyConnections = new Vector<OracleConnection>(pool.m_proxyConnections) {
      public int size() {
        int n = super.size();
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        return n;
      }
    };
    ExecutorService requests = Executors.newFixedThreadPool(2);
    Future<OracleConnection> first = requests.submit(() -> pool.getUserConnection(null, null));
    Future<OracleConnection> second = requests.submit(() -> pool.getUserConnection(null, null));
    // This fails if both threads were handed the one pooled connection.
    assertNotSame(first.get(), second.get());
    requests.shutdown();
  }

  @Test
  void aConnectionWhoseUserCannotBeSetIsClosedNotLost() throws Exception {
    // a database that refuses a proxy session for the user "nobody"
    ProxyConnectionPool pool = new ProxyConnectionPool("jdbc/PoolTestDS") {
      public void setUsersForConnection(OracleConnection conn, String[] users, String workspaceId) throws SQLException {
        // Only a non-empty users array reaches users[0]; the test never passes an empty one.
        if (users != null && users[0].equals("nobody"))
          throw new SQLException("no proxy session for nobody");
        super.setUsersForConnection(conn, users, workspaceId);
      }
    };
    // A taken and released connection is parked in the pool, ready for the failing request to pick
    // it up.
    OracleConnection conn = pool.getUserConnection(null, null);
    pool.relinquishUserConnection(conn);
    assertThrows(SQLException.class, () -> pool.getUserConnection(new String[] { "nobody" }, null));
    // The pooled connection the failed request took has been closed rather than returned to the
    // pool still holding a half-set session.
    assertTrue(conn.isClosed());
  }
}
