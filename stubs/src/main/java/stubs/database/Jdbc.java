/*
 * Each H2 connection, statement and result set is hidden behind a dynamic proxy of the vendor
 * interface, and a Jdbc handler serves each proxy. The objects a call returns are wrapped in turn
 * and keep the one connection proxy, so asking any of them for its connection gives that proxy
 * back.
 */
package stubs.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Stand-in for the vendor driver's connection, statement and result-set objects: H2's, behind the
 * vendor's types the code casts to. SQL text goes through SqlText before H2 sees it; arrays and
 * LOBs come back as oracle.sql.ARRAY, BLOB and CLOB (a BLOB of a row selected FOR UPDATE writable,
 * see Lob). A prepared statement's batch counts each row as SUCCESS_NO_INFO, as the vendor's.
 */
class Jdbc implements InvocationHandler
{
  /** Methods whose first argument is SQL text. */
  private static final List<String> SQL_METHODS = Arrays.asList("prepareStatement",
    "prepareCall", "nativeSQL", "execute", "executeQuery", "executeUpdate",
    "executeLargeUpdate", "addBatch");

  private final Object target;
  /** The connection proxy the statements and result sets belong to. */
  private Object connection;
  /** True for the session's own in-database connection, which is never closed here. */
  private final boolean inDatabase;

  private Jdbc(Object target, Object connection, boolean inDatabase)
  {
    this.target = target;
    this.connection = connection;
    this.inDatabase = inDatabase;
  }

  static Connection wrap(Connection conn, boolean inDatabase)
  {
    Jdbc handler = new Jdbc(conn, null, inDatabase);
    handler.connection = proxy(oracle.jdbc.driver.OracleConnection.class, handler);
    return (Connection) handler.connection;
  }

  private static Object proxy(Class<?> type, Jdbc handler)
  {
    return Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] { type },
      handler);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    int n = args == null ? 0 : args.length;
    if (name.equals("equals") && n == 1)
      return proxy == args[0];
    if (name.equals("hashCode") && n == 0)
      return System.identityHashCode(proxy);
    if ((name.equals("unwrap") || name.equals("isWrapperFor"))
      && ((Class<?>) args[0]).isInstance(proxy))
      return name.equals("unwrap") ? proxy : Boolean.TRUE;
    if (name.equals("openProxySession"))
    {
      Sessions.openProxySession((Connection) target, (Properties) args[1]);
      return null;
    }
    if (name.equals("close") && n == 1 && !inDatabase
      && ((Integer) args[0]) == OracleConnection.PROXY_SESSION)
      Sessions.closeProxySession((Connection) target);
    if (name.equals("close") && (inDatabase
      || (n == 1 && ((Integer) args[0]) == OracleConnection.PROXY_SESSION)))
      return null;
    if (name.equals("close") && n == 1)
      method = Connection.class.getMethod("close");
    if (name.equals("prepareCall") && PlsqlBlock.matches((String) args[0]))
      return PlsqlBlock.prepare((Connection) proxy, (String) args[0]);
    if (n > 0 && args[0] instanceof String && SQL_METHODS.contains(name))
      args[0] = SqlText.adapt((String) args[0]);
    // A method that only the vendor's interfaces declare, and not H2's object, throws
    // SQLFeatureNotSupportedException here, while the vendor's own classes implement those
    // interfaces.
    if (!method.getDeclaringClass().isInstance(target))
      throw new SQLFeatureNotSupportedException(name);
    Object result;
    try
    {
      result = method.invoke(target, args);
    } catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
    if (name.equals("getBlob") && target instanceof ResultSet && result != null)
      result = Lob.locator((ResultSet) target, args[0], (Blob) result, (Connection) connection);
    if (name.equals("executeBatch") && target instanceof PreparedStatement)
      Arrays.fill((int[]) result, Statement.SUCCESS_NO_INFO);
    Object wrapped = wrapResult(result);
    return method.getReturnType().isInstance(wrapped) ? wrapped : result;
  }

  private Object wrapResult(Object result) throws Exception
  {
    if (result instanceof CallableStatement)
      return proxy(OracleCallableStatement.class, new Jdbc(result, connection, false));
    if (result instanceof PreparedStatement)
      return proxy(OraclePreparedStatement.class, new Jdbc(result, connection, false));
    if (result instanceof Statement)
      return proxy(OracleStatement.class, new Jdbc(result, connection, false));
    if (result instanceof ResultSet)
      return proxy(OracleResultSet.class, new Jdbc(result, connection, false));
    if (result instanceof Connection)
      return connection;
    if (result instanceof Array && !(result instanceof ARRAY))
      return new ARRAY((Array) result);
    if (result instanceof Blob && !(result instanceof BLOB))
      return new BLOB((Blob) result);
    if (result instanceof Clob && !(result instanceof CLOB))
      return new CLOB((Clob) result);
    return result;
  }
}
