package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.spatial.util.Logger;

/**
 * Hands out the geocoder's connections: always the one it was given, or else a new one from the
 * container data source or from the URL of the connection attributes. Every connection comes back
 * through release, which closes all but the given one.
 */
public class ConnectionManager
{
    final private static Logger log =
        Logger.getLogger("oracle.spatial.geocoder.server.ConnectionManager");

    private Connection conn = null;

    public ConnectionManager ()
    {
    }

    public ConnectionManager (Connection conn)
    {
        this.conn = conn;
    }

    public Connection getConnection (String containerDs)
    throws SQLException, NamingException
    {
        return ((DataSource) new InitialContext().lookup(containerDs)).getConnection();
    }

    public Connection getConnection (String host, String port, String sid,
                                     String user, String password, String mode)
    throws SQLException
    {
        if (conn != null)
            return conn;
        return DriverManager.getConnection(GeocoderConfig.getConnStr(mode, host, port, sid),
                                           user, password);
    }

    public void release (Connection c)
    {
        if (c == null || c == conn)
            return;
        try {
            c.close();
        } catch (SQLException ex) {
            log.error(ex);
        }
    }
}
