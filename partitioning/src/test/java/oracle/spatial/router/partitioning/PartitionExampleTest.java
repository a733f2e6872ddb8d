/*
 * Runs the same three procedures as ElocationPartitionTest on a fresh schema, then prints the log
 * and a table of per-partition counts instead of checking them. The only check is that four
 * partitions come out.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The README's example: the sample loaded, turn restrictions, partitions and truck data built from
 * SQL, the log and the partition counts printed.
 */
public class PartitionExampleTest {
    @Test
    public void partitionTheSample() throws Exception {
        Connection conn = Sample.load("example");
        Path log = Files.createTempFile("partition", ".log");
        Sample.call(conn, "BUILD_TURN_RESTRICTIONS", log.toString(), "R");
        Sample.call(conn, "PARTITION_ROUTER", log.toString());
        Sample.call(conn, "CREATE_TRUCKING_USER_DATA", log.toString());
        System.out.println(Sample.read(log));

        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT partition_id, num_nodes, num_non_boundary_edges, num_outgoing_boundary_edges, "
            + "num_incoming_boundary_edges, LENGTH(subnetwork) FROM new_partition ORDER BY partition_id");
        System.out.println("partition nodes internal out in bytes");
        int partitions = 0;
        while (rs.next()) {
            // LENGTH(subnetwork) gives the size in bytes of each partition's blob.
            System.out.printf("%9d %5d %8d %3d %2d %5d%n", rs.getInt(1), rs.getInt(2), rs.getInt(3),
                              rs.getInt(4), rs.getInt(5), rs.getInt(6));
            partitions++;
        }
        assertEquals(4, partitions);
        // Cleanup runs only when the assertion passes.
        Files.delete(log);
        conn.close();
    }
}
