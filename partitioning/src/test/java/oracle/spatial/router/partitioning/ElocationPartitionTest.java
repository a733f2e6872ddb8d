/*
 * Builds turn restrictions, partitions and truck data once in partition(), so every test reads the
 * same schema through one shared connection. The tests check the partition table's counts and the
 * stored data version, a text dump of two partitions, and the validator's log on a good and a bad
 * range. They also check the summary parsePartitionBlob prints to standard out and the highway
 * flags in a blob written for a custom super-node table. Finally they decode the truck-data blobs
 * field by field.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample's partitions and truck data, made from SQL once, then validated, dumped,
 * parsed and read back.
 */
public class ElocationPartitionTest {
    /**
     * Opened in partition() and closed in close(); every test uses it.
     */
    private static Connection conn;
    /**
     * One log file receives the output of all three procedures and is deleted after the last test.
     */
    private static Path log;

    @BeforeAll
    public static void partition() throws Exception {
        conn = Sample.load("partitions");
        log = Files.createTempFile("partitions", ".log");
        // Runs before partitioning, so the dumped partition 2 shows edge 809 with turn
        // restrictions 908 and 915.
        Sample.call(conn, "BUILD_TURN_RESTRICTIONS", log.toString(), "R");
        Sample.call(conn, "PARTITION_ROUTER", log.toString());
        Sample.call(conn, "CREATE_TRUCKING_USER_DATA", log.toString());
    }

    @AfterAll
    public static void close() throws Exception {
        conn.close();
        Files.delete(log);
    }

    @Test
    public void partitionRouterWritesEachPartitionAndTheDataVersion() throws Exception {
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT partition_id, num_nodes, num_non_boundary_edges, num_outgoing_boundary_edges, "
            + "num_incoming_boundary_edges FROM new_partition ORDER BY partition_id");
        StringBuffer rows = new StringBuffer();
        while (rs.next())
            rows.append(rs.getInt(1) + ":" + rs.getInt(2) + "/" + rs.getInt(3) + "/" + rs.getInt(4) + "/"
                        + rs.getInt(5) + " ");
        // Each row reads id:nodes/internal/outgoing/incoming. The outgoing counts 0+3+6+3 and
        // incoming counts 0+3+6+3 both total 12, so each boundary edge is counted once on each
        // side.
        assertEquals("0:6/10/0/0 1:6/14/3/3 2:6/14/6/6 3:6/14/3/3 ", rows.toString());
        rs = conn.createStatement().executeQuery("SELECT data_version FROM SDO_ROUTER_DATA_VERSION");
        rs.next();
        assertEquals("11.2.0.1.2", rs.getString(1));
    }

    @Test
    public void boundaryEdgesLandInBothPartitions() throws Exception {
        Path dump = Files.createTempFile("dump", ".log");
        Sample.call(conn, "DUMP_PARTITION", dump.toString(), 1, 2, true, false);
        String text = Sample.read(dump);
        Files.delete(dump);
        // Each slice runs from a partition's start marker to its end marker, so later searches see
        // only that partition.
        String one = text.substring(text.indexOf("Starting dump of partition 1"), text.indexOf("Ending dump of partition 1"));
        String two = text.substring(text.indexOf("Starting dump of partition 2"), text.indexOf("Ending dump of partition 2"));
        String edge = "Edge ID/Start Node ID/End Node ID: 809/8/9";
        // Edge 809 runs from node 8 in partition 1 to node 9 in partition 2. It must appear among
        // partition 1's outbound edges and partition 2's inbound ones.
        assertTrue(one.indexOf(edge) > one.indexOf("Outbound Boundary Edges(3)"));
        assertTrue(two.indexOf(edge) > two.indexOf("Inbound Boundary Edges(6)"));
        assertTrue(two.contains(edge + "\n    Start Node Partition ID/Length: 1/880.0\n"
                                + "    Speed Limit/Function Class: 100/1\n    Turn Restrictions(2): 908, 915"));
    }

    @Test
    public void validatePartitionPassesOnTheOutput() throws Exception {
        Path validation = Files.createTempFile("validate", ".log");
        // Range 0 to 3 covers every partition PARTITION_ROUTER wrote.
        Sample.call(conn, "VALIDATE_PARTITION", validation.toString(), 0, 3, true, false);
        String text = Sample.read(validation);
        assertTrue(text.contains("INFO: Partition validation complete"));
        assertFalse(text.contains("ERROR"));

        // A partition in the range that was never written fails the validation.
        SQLException e = assertThrows(SQLException.class, () ->
            Sample.call(conn, "VALIDATE_PARTITION", validation.toString(), 3, 4, false, false));
        // The failure reaches the caller as an SQLException whose cause carries the message.
        assertEquals("Oracle partition validation failed!", e.getCause().getMessage());
        assertTrue(Sample.read(validation).contains("ERROR: **** Exception thrown, trace file produced"));
        Files.delete(validation);
    }

    @Test
    public void parsePartitionBlobReadsAPartitionBack() throws Exception {
        // parsePartitionBlob prints its summary, so standard out is captured. It is restored in
        // finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            ElocationPartition.parsePartitionBlob(conn, "new_partition", 2);
        } finally {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("Partition : 2 has 6 nodes, 14 non  boundary edges, "
                                            + "6 boundary Out edges, 6 boundary In edges read ..."));
    }

    @Test
    public void dbPartitionBlobMarksTheHighwayNodesOfTheSuperNodeTableItIsGiven() throws Exception {
        // Only node 9 is copied from super_node_ids, so only node 9 should be flagged as highway.
        conn.createStatement().execute("CREATE TABLE crossing_node_ids AS SELECT node_id FROM super_node_ids WHERE node_id = 9");
        ElocationPartition.DBPartitionBlob(conn, "node_part", "edge_part", "crossing_node_ids", "super_edge_ids",
                                           "db_partition");
        ResultSet rs = conn.createStatement().executeQuery("SELECT subnetwork FROM db_partition WHERE partition_id = 2");
        rs.next();
        // The blob is read as a leading int, a node count, then per node an 8-byte id, 8 skipped
        // bytes, the highway flag, an int, and two arrays each prefixed by its length.
        DataInputStream in = new DataInputStream(rs.getBlob(1).getBinaryStream());
        in.readInt();
        StringBuffer highway = new StringBuffer();
        for (int nodes = in.readInt(); nodes > 0; nodes--) {
            long id = in.readLong();
            in.skipBytes(8);
            if (in.readBoolean())
                highway.append(id + " ");
            in.readInt();
            // Each array entry is 8 bytes, so skipping 8 × count passes over the whole array.
            in.skipBytes(8 * in.readInt());
            in.skipBytes(8 * in.readInt());
        }
        assertEquals("9 ", highway.toString());
    }

    @Test
    public void truckDataIsWrittenPerPartition() throws Exception {
        // Decoding follows the written layout. Partition 0's blob starts with a length-prefixed
        // char string, then each blob has a partition id, an edge count, and per edge a long id, a
        // restriction count and int/int/float triples.
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT partition_id, num_edges, trucking_data FROM NEW_TRUCKING_USER_DATA ORDER BY partition_id");
        StringBuffer read = new StringBuffer();
        while (rs.next()) {
            DataInputStream in = new DataInputStream(rs.getBlob(3).getBinaryStream());
            if (rs.getInt(1) == 0) {
                char[] version = new char[in.readInt()];
                for (int i = 0; i < version.length; i++)
                    version[i] = in.readChar();
                read.append(new String(version) + " ");
            }
            // The column count is printed beside the blob's own count, so "p0:1=1" means both say
            // one edge.
            read.append("p" + in.readInt() + ":" + rs.getInt(2) + "=" + in.readInt());
            for (int edges = rs.getInt(2); edges > 0; edges--) {
                read.append(" " + in.readLong());
                for (int n = in.readInt(); n > 0; n--)
                    read.append(" " + in.readInt() + "/" + in.readInt() + "/" + in.readFloat());
            }
            // Reading -1 proves no bytes follow the last edge.
            assertEquals(-1, in.read());
            read.append("; ");
        }
        // Edge 1516 in partition 2 carries two restrictions; every other edge carries one.
        assertEquals("11.2.0.1.2 p0:1=1 1011 20/0/40.0; p1:1=1 203 50/21/0.0; "
                     + "p2:1=1 1516 10/0/4.0 50/22/0.0; p3:1=1 1718 30/0/20.0; ", read.toString());
    }
}
