/*
 * Builds the partitioned sample network in the given user's schema, connecting with the user name
 * as password. The table and sample scripts run first, then the truck rows are inserted, then the
 * three procedures are called in order with a temporary log file, then the network script runs.
 * Finally the engine opens the network ROUTER with the partition reader for category 0 and the
 * trucking reader for category 1, and its analyst is kept.
 */
package oracle.spatial.router.ndm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;

import stubs.database.Database;

/**
 * partitioning's sample network partitioned on the stand-in database (its procedures called from SQL) in a
 * user's schema, and read by the network engine as ROUTER with the router's readers of user data.
 */
class RouterNetwork
{
    /**
     * Kept open so that tests can change the schema's tables after the build.
     */
    final Connection conn;
    final NetworkAnalyst analyst;

    /** The sample with the truck restrictions given (partition, edge, type, sub type, value) too. */
    RouterNetwork(String user, double[]... truckRows) throws Exception
    {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", user, user);
        Database.runScript(conn, RouterNetwork.class.getResourceAsStream(
            "/oracle/spatial/router/partitioning/router_tables.sql"));
        Database.runScript(conn, RouterNetwork.class.getResourceAsStream(
            "/oracle/spatial/router/partitioning/router_sample.sql"));
        PreparedStatement ps = conn.prepareStatement(
            "INSERT INTO router_partitioned_truck_data VALUES (?, ?, ?, ?, ?)");
        // Each row's values are bound as doubles in column order, so a row needs exactly five
        // values.
        for (double[] row : truckRows)
        {
            for (int i = 0; i < row.length; i++)
                ps.setDouble(i + 1, row[i]);
            ps.executeUpdate();
        }
        ps.close();
        // The procedures take the log file's path. The file is deleted once all three procedures
        // have run.
        Path log = Files.createTempFile("router", ".log");
        call("BUILD_TURN_RESTRICTIONS", log.toString(), "R");
        call("PARTITION_ROUTER", log.toString());
        call("CREATE_TRUCKING_USER_DATA", log.toString());
        Files.delete(log);
        Database.runScript(conn, RouterNetwork.class.getResourceAsStream("router_network.sql"));
        conn.commit();
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "ROUTER", "ROUTER", null);
        // Category 0 comes from NEW_PARTITION, the table PARTITION_ROUTER fills; category 1 comes
        // from NEW_TRUCKING_USER_DATA.
        io.setUserDataIO(0, new RouterPartitionUserDataIO(conn, "NEW_PARTITION"));
        io.setUserDataIO(1, new RouterUserDataIO(conn, 1, "NEW_TRUCKING_USER_DATA"));
        analyst = LODNetworkManager.getNetworkAnalyst(io);
    }

    /**
     * The placeholder list holds one or two parameters only. Each call is committed so that the
     * next procedure sees its results.
     */
    private void call(String procedure, String... args) throws Exception
    {
        CallableStatement cs = conn.prepareCall(
            "CALL " + procedure + "(?" + (args.length > 1 ? ", ?" : "") + ")");
        for (int i = 0; i < args.length; i++)
            cs.setString(i + 1, args[i]);
        cs.execute();
        cs.close();
        conn.commit();
    }

    /** The path's link ids. */
    static String links(LogicalSubPath path)
    {
        // Ids are separated by single spaces, with none before the first.
        StringBuffer ids = new StringBuffer();
        for (long id : path.getReferencePath().getLinkIds())
            ids.append(ids.length() == 0 ? "" : " ").append(id);
        return ids.toString();
    }
}
