/*
 * Holds the router version and the routing data version, and its constructor checks the data
 * version table through the given data source. If SDO_ROUTER_DATA_VERSION exists, its single row
 * must carry a major version of 10 or 11; that value then replaces the static dataVersion, and
 * anything else makes the constructor throw a RoutingEngineException. Because dataVersion is
 * static, later getRouterDataVersion and is10g calls see the last accepted value.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;

public class RouterVersion 
{
    // keep these values up-to-date with changes
    private static String routerVersion = "11.2.0.1.2";
    /**
     * Default kept when the version table is absent or empty, or when the check fails.
     */
    private static String dataVersion = "10.2.0.4.0";

    public RouterVersion(RouterDataSource dataSource)
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        String errorMessage = null;

        try
        {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();

           // check for data version (10g or 11g)
            String sql = "SELECT COUNT(*) FROM TAB where TNAME='SDO_ROUTER_DATA_VERSION'";
            rset = stmt.executeQuery(sql);
            if (rset.next()) 
            {
                int count = rset.getInt(1);
                // A count of zero means there is no version table, so the default dataVersion
                // stays.
                if (count > 0) 
                {
                    sql = "SELECT data_version FROM SDO_ROUTER_DATA_VERSION";
                    rset = stmt.executeQuery(sql);
                    String version = dataVersion;
                    if (rset.next()) 
                    {
                        version = rset.getString(1);
                    }
                    // A null version or one without a dot has no major version.
                    String majorVersion = (version == null || version.indexOf(".") < 0) ? "" :
                                          version.substring(0, version.indexOf("."));
                    // Example: "11.2.0.1.0" gives "11" and is accepted, "9.2" gives "9" and is
                    // rejected, and "" fails both comparisons.
                    if (majorVersion.compareTo("11") != 0 &&
                        majorVersion.compareTo("10") != 0) {
                        errorMessage = "unsupported data version " + version;
                    }
                    // A second row means more than one version is recorded; this is checked only
                    // when the first version passed.
                    if (rset.next() && errorMessage == null) {
                        errorMessage = "muliple data versions found";
                    }
                    // Only an accepted version replaces the one kept.
                    if (errorMessage == null) {
                        dataVersion = version;
                    }
                }
            }

            rset.close();
            stmt.close();
            conn.close();
        }
        catch (Exception e)
        {
            // an error while reading the version table is reported below
            if (errorMessage == null) {
                // Keeps any version message set before the failure.
                errorMessage = e.toString();
            }
        }
        finally
        {
            try { if (conn != null) conn.close(); } catch (Exception e) { }
        }
        
        if (errorMessage != null) {
            throw new RoutingEngineException("[REE-0140: Routerserver data version table corrupted: " +
                                             errorMessage);
        }
    }
    
    public static String getRouterVersion() {
        return routerVersion;
    }

    public static String getRouterDataVersion() {
        return dataVersion;
    }

    public boolean is10g() {
        // Works because every kept value has a dot, since a version without one is never accepted.
        String majorVersion = dataVersion.substring(0, dataVersion.indexOf("."));
        return majorVersion.compareTo("10") == 0;
    }
}
