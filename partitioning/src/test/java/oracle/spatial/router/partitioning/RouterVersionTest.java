/*
 * Checks RouterVersion, which reads the data version from SDO_ROUTER_DATA_VERSION over connections
 * from the lambda it is given. Its getters are static, so a version read by one instance stays
 * visible to later calls and tests. An unsupported version makes the constructor throw
 * RoutingEngineException.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.util.RouterVersion;

import org.junit.jupiter.api.Test;

/**
 * The router version and the data version that partition_router stored.
 */
public class RouterVersionTest {
    @Test
    public void reportsTheDataVersionOfThePartitions() throws Exception {
        Connection conn = Sample.load("version");
        Path log = Files.createTempFile("version", ".log");
        // PARTITION_ROUTER writes the data version row that RouterVersion reads.
        Sample.call(conn, "PARTITION_ROUTER", log.toString());
        Files.delete(log);

        // The constructor reads the version; the getters are static, so they are called on the
        // class.
        RouterVersion version = new RouterVersion(() -> connect("version"));
        assertEquals("11.2.0.1.2", RouterVersion.getRouterVersion());
        assertEquals("11.2.0.1.2", RouterVersion.getRouterDataVersion());
        assertFalse(version.is10g());
        conn.close();
    }

    @Test
    public void anUnsupportedDataVersionIsReported() throws Exception {
        // A user with no sample loaded; its version table is created by hand below.
        Connection conn = connect("oldversion");
        conn.createStatement().execute("CREATE TABLE SDO_ROUTER_DATA_VERSION(data_version VARCHAR2(32))");
        PreparedStatement ps = conn.prepareStatement("INSERT INTO SDO_ROUTER_DATA_VERSION VALUES (?)");
        ps.setString(1, "9.2.0.1");
        ps.executeUpdate();
        // The commit is needed so the separate connection RouterVersion opens sees the row.
        conn.commit();
        RoutingEngineException e = assertThrows(RoutingEngineException.class,
                                                () -> new RouterVersion(() -> connect("oldversion")));
        assertEquals("[REE-0140: Routerserver data version table corrupted: unsupported data version 9.2.0.1",
                     e.getMessage());

        // A version without a dot is reported too, and the version kept before stays.
        String kept = RouterVersion.getRouterDataVersion();
        // "11" has no dot and is rejected like the old version.
        conn.createStatement().executeUpdate("UPDATE SDO_ROUTER_DATA_VERSION SET data_version = '11'");
        conn.commit();
        e = assertThrows(RoutingEngineException.class, () -> new RouterVersion(() -> connect("oldversion")));
        assertEquals("[REE-0140: Routerserver data version table corrupted: unsupported data version 11",
                     e.getMessage());
        // A failed constructor leaves the previously stored data version in place.
        assertEquals(kept, RouterVersion.getRouterDataVersion());
        conn.close();
    }

    /**
     * Each user is its own schema, with the password equal to the user name.
     */
    private static Connection connect(String user) throws java.sql.SQLException {
        return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", user, user);
    }
}
