package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import stubs.database.Database;

/**
 * Stand-in for the vendor's JDBC driver: takes the vendor URLs the code uses (thin, oci8, kprb,
 * jdbc:default:connection:) to the stand-in database, never to the host named in them. The
 * in-database URLs (kprb, default connection) give, inside a Java function called from SQL, the
 * calling session's own connection.
 */
public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection defaultConnection() throws SQLException
  {
    return Database.inDatabase();
  }

  public boolean acceptsURL(String url)
  {
    return url != null
      && (url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection"));
  }

  /**
   * The user in info names the session's schema.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    if (url.startsWith("jdbc:oracle:kprb") || url.startsWith("jdbc:default:connection"))
      return Database.inDatabase();
    return Database.connect(info == null ? null : info.getProperty("user"));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
