/*
 * Builds, checks and prints a table that stores each partition of a road network as one binary
 * BLOB row, plus a table of truck restrictions per partition. partition_router records the data
 * version, then calls RecoverDBPartitionBlob in batches; each partition's nodes and its internal,
 * outgoing and incoming boundary edges are read from the partitioned tables and serialized by
 * writePartition, and partition 0 is then built from the super node and super edge tables.
 * dumpPartition, validatePartition and parsePartitionBlob read the same byte layout back field by
 * field in write order. All methods share the static logFile, the cached superNodes set and the
 * commit interval.
 */
package oracle.spatial.router.partitioning;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.router.util.RouterVersion;
import oracle.sql.BLOB;

/**
 * ElocationPartition is a class to write partitions into database table.
 *   Partition Table schema is for storing a partition blob on one row.
 * Blob schema:
 *
 * Blob contains four structures:
 *   Nodes that are in the partition;
 *   non-boundary edges that are inside the partition;
 *   boundary edges that flow from inside of the partition to the outside of the partition;
 *   boundary edges that flow from outside of the partition to the inside of the partition.
 *
 * Blob data structure:
 *
 *   Partition ID
 *   Number of nodes in this partition;
 *   node id
 *   node x
 *   node y
 *   node highway node yes/no
 *   node partition id
 *   node number of outgoing edges
 *   node list of outgoing edges
 *   node number of incoming edges
 *   node list of incoming edges
 *
 *   number of non-boundary edges in this partition
 *   number of outgoing boundary edges
 *   number of incoming boundary edges
 *
 *   edge id
 *   source node id
 *   destination node id
 *   edge length
 *   edge speed limit
 *   edge functional class
 *   edge turn restriction count and edge ids (not written by DBPartitionBlob)
 *
 *   outgoing boundary edge id
 *   source node id
 *   destination node id
 *   destination node partition id
 *   edge length
 *   edge speed limit
 *   edge functional class
 *
 *   incoming boundary edge id
 *   source node id
 *   destination node id
 *   source node partition id
 *   edge length
 *   edge speed limit
 *   edge functional class
 *   turn restriction count and edge ids (not written by DBPartitionBlob)
 */
public class ElocationPartition {
    /**
     * Both generators count written partitions and commit when the count reaches this value, then
     * once more after their loop; with 45 partitions the commits fall after partitions 20 and 40
     * and then after the last 5.
     */
    static private int noToCommit = 20; // Number of Partitions to write, before COMMIT
    /**
     * Appended directly after "CREATE TABLE <name>", so it must start with the column list. The
     * blob column is stored in 32768-byte chunks with no caching and no logging. The four count
     * columns are not set by the insert; they are filled by the UPDATE that follows each blob
     * write, and validatePartition compares them with the counts inside the blob.
     */
    static private String partitionSchema = " \n"+
            "( partition_id number, \n" +
            "  subnetwork BLOB , \n" +
            "  num_nodes NUMBER, \n" +
            "  num_non_boundary_edges NUMBER, \n" +
            "  num_outgoing_boundary_edges NUMBER,\n " +
            "  num_incoming_boundary_edges NUMBER ) \n"+
            "  lob(subnetwork) store as \n" +
            "( storage ( initial 512K next 128K maxextents unlimited) \n" +
            "  chunk 32768 \n" +
            "  nocache nologging ) \n";
    /**
     * A set of Long node IDs. It stays null until DBPartitionBlob or RecoverDBPartitionBlob fills
     * it, and getPartitionNodes reads it.
     */
    static private Set superNodes = null; // List of Super Node that reads once for constructing Partitions
    /**
     * Assigned only here, so readLongID always reads 8-byte longs, matching the writeLong calls
     * both writers use for node, edge and restriction ids.
     */
    static private boolean longID = true; // If it is false, Node ID and Edge ID are read from a blob as int, true long.
    /**
     * Opened in append mode by dumpPartition, validatePartition, partition_router and
     * create_trucking_user_data, and set back to null in their finally blocks.
     */
    static private FileWriter logFile = null; // External file to write messages
    /**
     * Progress interval for the super node and super edge loaders: their counter starts at 1 and
     * is compared before it is incremented, so messages appear after rows 10000, 20000 and so on.
     */
    static private int dumpCount = 10000; // how many super nodes or edges processed before write message into log

    /**
     * Method dumpPartition writes the contents of the partition blobs in the given range to a log file.
     * @param fileName
     * @param startPartition
     * @param endPartition
     * @param verbose
     * @param noTurnRestrictions
     */
    public static void dumpPartition(String fileName,int startPartition,int endPartition,boolean verbose,boolean noTurnRestrictions) {
        //
        // Write out a summary count of the number nodes and edges in a partition
        //
        try {
            // The server-side default connection runs in the calling database session. The table
            // name PARTITION is fixed here, while the generators take the table name as an
            // argument.
            Connection inConnection = DriverManager.getConnection("jdbc:default:connection:");
            Statement stmt = inConnection.createStatement();
            Blob blob = null;
            ResultSet rs = null;
            int blobLength = 0;
            int partitionID = 0;

            // The finally block closes the file and resets logFile, so later calls without an open
            // file write to standard output.
            logFile = new FileWriter(fileName,true);
            // Both bounds are inclusive; an id with no row in the table is skipped without any
            // message.
            for(partitionID = startPartition; partitionID <= endPartition; partitionID++) {
                // Reset for each partition and read from the blob only when noTurnRestrictions is
                // false. With the flag set it stays 0, so no restriction ids are read, which
                // matches blobs written by DBPartitionBlob; without it the reader expects the
                // writePartition layout.
                int edgeTurnRestrictionCount = 0; // Track the number of turn restrictions on an edge
                // The id is concatenated into the SQL text, one query per partition. The four
                // count columns are those the UPDATE after each blob write fills in.
                String query = "SELECT num_nodes, num_non_boundary_edges, num_outgoing_boundary_edges, " +
                        "num_incoming_boundary_edges, subnetwork from PARTITION " +
                        "WHERE partition_id = " + partitionID;
                rs = stmt.executeQuery(query);
                if (rs.next()) {
                    blob = rs.getBlob(5);
                    // Used only for the report; the long length is narrowed to int.
                    blobLength = (int)blob.length();
                    InputStream blobInputStream = blob.getBinaryStream();
                    // DataInputStream reads big-endian values of the same sizes DataOutputStream
                    // wrote, so every read below must follow the write order exactly; one missing
                    // or extra read shifts every later field.
                    DataInputStream inputStream = new DataInputStream(blobInputStream);
                    StringBuffer inEdgesString;
                    StringBuffer outEdgesString;
                    long nodeID;
                    float xCoord;
                    float yCoord;
                    boolean isHighway;
                    int enclPartitionID;
                    int numOutEdges;
                    int	numInEdges;
                    int numIntEdges;
                    int numOutBoundEdges;
                    int numInBoundEdges;
                    long edgeID;
                    long srcNodeID;
                    long destNodeID;
                    float edgeLength;
                    short speedLimit;
                    short funcClass;
                    long turnRestrictionEdgeID;

                    logInfoMessage("Starting dump of partition " + partitionID);
                    // These counts come from the table columns, not from the blob, so they can be
                    // set beside what the blob itself contains.
                    logMessage("  Number of Nodes: " + rs.getInt(1), false);
                    logMessage("  Number of Nonboundary Edges: " + rs.getInt(2), false);
                    logMessage("  Number of Outgoing Boundary Edges: " + rs.getInt(3), false);
                    logMessage("  Number of Incoming Boundary Edges: " + rs.getInt(4), false);
                    // Every blob begins with two ints: the partition id the writer stored and the
                    // node count.
                    int storedPartitionID = inputStream.readInt();
                    int numNodes = inputStream.readInt();

                    logMessage("  Stored Partition ID: " + storedPartitionID, false);
                    logMessage("  Blob Length: " + blobLength + "\n", false);

                    //
                    // Read node information from blob
                    //
                    if(verbose) {
                        // Without verbose only the table counts, the stored id and the blob length
                        // are logged; nothing past the node count is read.
                        logMessage("  Node information for partition " + partitionID + ":", false);
                        // Each node record is an 8-byte id, two 4-byte floats, a 1-byte boolean, a
                        // 4-byte partition id, then an int count with 8 bytes per outgoing edge
                        // and the same for incoming edges; a node with 2 outgoing and 1 incoming
                        // edge takes 8+4+4+1+4+4+16+4+8 = 53 bytes.
                        for (int i = 1; i <= numNodes; i++) {
                            inEdgesString = new StringBuffer("    In Edges(");
                            outEdgesString = new StringBuffer("    Out Edges(");
                            nodeID = readLongID(inputStream);
                            xCoord = inputStream.readFloat();
                            yCoord = inputStream.readFloat();
                            isHighway = inputStream.readBoolean();
                            enclPartitionID = inputStream.readInt();
                            numOutEdges = inputStream.readInt();

                            outEdgesString.append(numOutEdges + "): ");
                            for (int j = 0; j < numOutEdges; j++) {
                                if (j > 0) {
                                    outEdgesString.append(", ");
                                }
                                outEdgesString.append(readLongID(inputStream));
                            }

                            numInEdges = inputStream.readInt();
                            inEdgesString.append(numInEdges + "): ");
                            for (int j = 0; j < numInEdges; j++) {
                                if (j > 0) {
                                    inEdgesString.append(", ");
                                }
                                inEdgesString.append(readLongID(inputStream));
                            }
                            // In partition 0 each node carries the p_id it has in the node table,
                            // so only that dump prints the partition id per node; in other
                            // partitions getPartitionNodes stored the partition being dumped for
                            // every node.
                            if (partitionID != 0) {
                                logMessage("    Node ID/X/Y/Highway: " + nodeID + "/" + xCoord + "/" + yCoord + "/" +
                                        isHighway, false);
                            } else {
                                logMessage("    Partition ID/Node ID/X/Y/Highway: " + enclPartitionID + "/" + nodeID + "/" + xCoord +
                                        "/" + yCoord + "/" + isHighway, false);
                            }

                            logMessage(inEdgesString.toString(), false);
                            logMessage(outEdgesString.toString(), false);
                            logMessage("    *******************************", false);
                        }
                        //
                        // Read edge information from blob
                        //
                        numIntEdges = inputStream.readInt();
                        // After all node records come three ints, the internal, outgoing boundary
                        // and incoming boundary edge counts, and all three are read before any
                        // edge record.
                        numOutBoundEdges = inputStream.readInt();
                        numInBoundEdges = inputStream.readInt();
                        logMessage("  Edge information for partition " + partitionID + ":", false);
                        logMessage("  Internal Edges(" + numIntEdges + "):", false);
                        // An internal edge record is three 8-byte ids, a 4-byte length and two
                        // 2-byte shorts, 32 bytes; in the writePartition layout an int count and 8
                        // bytes per restricting edge follow, so an edge with 2 restrictions takes
                        // 32+4+16 = 52 bytes.
                        for (int i = 0; i < numIntEdges; i++) {
                            edgeID = readLongID(inputStream);
                            srcNodeID = readLongID(inputStream);
                            destNodeID = readLongID(inputStream);

                            logMessage("    Edge ID/Start Node ID/End Node ID: " + edgeID + "/" + srcNodeID +
                                    "/" + destNodeID, false);

                            edgeLength = inputStream.readFloat();
                            speedLimit = inputStream.readShort();
                            funcClass = inputStream.readShort();
                            logMessage("    Length/Speed Limit/Function Class: " +
                                    edgeLength + "/" + speedLimit + "/" + funcClass, false);

                            if (!noTurnRestrictions) {
                                edgeTurnRestrictionCount = inputStream.readInt();
                            }

                            if (edgeTurnRestrictionCount > 0) {
                                StringBuffer turnRestrictionList;
                                turnRestrictionList = new StringBuffer("    Turn Restrictions(" +
                                        edgeTurnRestrictionCount + "): ");
                                for (int j = 0; j < edgeTurnRestrictionCount; j++) {
                                    if (j > 0) {
                                        turnRestrictionList.append(", ");
                                    }
                                    turnRestrictionEdgeID = readLongID(inputStream);
                                    turnRestrictionList.append(turnRestrictionEdgeID);
                                }
                                logMessage(turnRestrictionList.toString(), false);
                            }
                            logMessage("    *******************************", false);
                        }

                        logMessage("   Outbound Boundary Edges(" + numOutBoundEdges + "):", false);
                        // Outgoing boundary records insert the end node's 4-byte partition id
                        // after the three ids and carry no restriction list in either layout, so
                        // each is 36 bytes.
                        for (int i = 0; i < numOutBoundEdges; i++) {

                            edgeID = readLongID(inputStream);
                            srcNodeID = readLongID(inputStream);
                            destNodeID = readLongID(inputStream);
                            logMessage("    Edge ID/Start Node ID/End Node ID: " +
                                    edgeID + "/" + srcNodeID + "/" + destNodeID, false);

                            // read the end node's partition
                            int endNodePID = inputStream.readInt();
                            edgeLength = inputStream.readFloat();
                            logMessage("    End Node Partition ID/Length: " + endNodePID + "/" + edgeLength, false);

                            speedLimit = inputStream.readShort();
                            funcClass = inputStream.readShort();
                            logMessage("    Speed Limit/Function Class: " + speedLimit + "/" + funcClass, false);
                            logMessage("    *******************************", false);
                        }

                        logMessage("   Inbound Boundary Edges(" + numInBoundEdges + "):", false);
                        // Incoming boundary records hold the start node's partition id in that
                        // slot and, in the writePartition layout, end with a restriction count and
                        // ids as internal edges do.
                        for (int i = 0; i < numInBoundEdges; i++) {
                            edgeID = readLongID(inputStream);
                            srcNodeID = readLongID(inputStream);
                            destNodeID = readLongID(inputStream);
                            logMessage("    Edge ID/Start Node ID/End Node ID: " +
                                    edgeID + "/" + srcNodeID + "/" + destNodeID, false);

                            // read the start node's partition
                            int startNodePID = inputStream.readInt();
                            edgeLength = inputStream.readFloat();
                            logMessage("    Start Node Partition ID/Length: " + startNodePID + "/" + edgeLength, false);

                            speedLimit = inputStream.readShort();
                            funcClass = inputStream.readShort();
                            logMessage("    Speed Limit/Function Class: " + speedLimit + "/" + funcClass, false);

                            if (!noTurnRestrictions) {
                                edgeTurnRestrictionCount = inputStream.readInt();
                            }

                            if (edgeTurnRestrictionCount > 0) {
                                StringBuffer turnRestrictionList;
                                turnRestrictionList = new StringBuffer("    Turn Restrictions(" +
                                        edgeTurnRestrictionCount + "): ");
                                for (int j = 0; j < edgeTurnRestrictionCount; j++) {
                                    if (j > 0) {
                                        turnRestrictionList.append(", ");
                                    }
                                    turnRestrictionEdgeID = readLongID(inputStream);
                                    turnRestrictionList.append(turnRestrictionEdgeID);
                                }
                                logMessage(turnRestrictionList.toString(), false);
                            }

                            logMessage("    *******************************", false);
                        }
                        logInfoMessage("Ending dump of partition " + partitionID + "\n");
                    } // If verbose
                }  // If Parititon exists
            } // For each partition
            // Only the last result set can still be open, since each executeQuery on the same
            // Statement closes the one before.
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        } catch (Exception e) {
            // logErrorMessage logs the message and then throws an Error, so a failed dump ends in
            // that Error after finally has closed the log.
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
            try {
                logFile.close();
                logFile = null;
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    //
    // Validate the partition table contents
    //
    /**
     * Method validatePartition validate the data in Partition table.
     * @param fileName
     * @param startPartition
     * @param endPartition
     * @param verbose
     * @param noTurnRestrictions
     */
    public static void validatePartition(String fileName,int startPartition,int endPartition,boolean verbose,boolean noTurnRestrictions) {
        // Declared outside the try so the finally block can close it whether validation passes or
        // fails.
        Statement stmt = null;
        try {
            Connection inConnection = DriverManager.getConnection("jdbc:default:connection:");
            stmt = inConnection.createStatement();

            int edgeTurnRestrictionCount = 0; // Track the number of turn restrictions on an edge
            long edgeID;
            long srcNodeID;
            long destNodeID;
            long turnRestrictionEdgeID;
            short speedLimit;
            short funcClass;
            long minNodeID = 0;
            long maxNodeID = 0;
            long minEdgeID = 0;
            long maxEdgeID = 0;
            int numIntEdges;
            int numOutBoundEdges;
            int numInBoundEdges;
            int maxPartitionID = 0;
            int maxBlobLength = 0;
            int storedPartitionID;
            int numNodes = 0;
            DataInputStream inputStream = null;
            ResultSet rs = null;
            Blob blob = null;
            long nodeID;
            float xCoord;
            float yCoord;
            boolean isHighway;
            int partitionID;
            int numOutEdges;
            int	numInEdges;
            int numNodesInTable = 0;
            float edgeLength;
            int	numEdges = 0;
            int numEdgesInTable;

            // Default bounds for speed limit, functional class and length. Because ids are checked
            // in ascending order, partition 0, when in range, is always checked against these
            // defaults; each non-zero partition replaces them with the minimum and maximum of its
            // own EDGE rows.
            int maxSpeedLimit = 999;
            int minSpeedLimit = 0;
            int maxFuncClass = 5;
            int minFuncClass = 1;
            float maxEdgeLength = 2.1474836E09F;
            float minEdgeLength = 0;
            // Stored x must lie in -180..180 and y in -90..90 for every node of every partition.
            float maxX = 180;
            float minX = -180;
            float maxY = 90;
            float minY = -90;
            logFile = new FileWriter(fileName,true);

            // The largest partition id is the upper bound for partition ids stored in node and
            // boundary records, and the largest blob length in the same table is the limit for
            // each blob's length.
            rs = stmt.executeQuery("SELECT max(partition_id), max(dbms_lob.getlength(subnetwork)) FROM PARTITION");
            if(rs.next()) {
                maxPartitionID = rs.getInt(1);
                maxBlobLength = rs.getInt(2);
            }
            else {
                throw new Exception("Error reading PARTITION table.");
            }
            // Check if the truck user has been created
            tableExists(inConnection, "TRUCKING_USER_DATA");

            // The whole-table ranges of EDGE and NODE ids, not per-partition ranges, bound every
            // stored node, edge and restriction id, so an id inside the range that is absent from
            // the tables still passes.
            rs = stmt.executeQuery("SELECT min(edge_id) from EDGE");
            if(rs.next()) {
                minEdgeID = rs.getLong(1);
            }
            rs = stmt.executeQuery("SELECT max(edge_id) from EDGE");
            if(rs.next()) {
                maxEdgeID = rs.getLong(1);
            }
            rs = stmt.executeQuery("SELECT min(node_id) from NODE");
            if(rs.next()) {
                minNodeID = rs.getLong(1);
            }
            rs = stmt.executeQuery("SELECT max(node_id) from NODE");
            if(rs.next()) {
                maxNodeID = rs.getLong(1);
            }


            // Inclusive range; the first failed check throws and stops the run, so partitions
            // after it are not checked.
            for(int pid = startPartition; pid <= endPartition; pid++) {

                String query = "SELECT subnetwork, num_nodes, num_non_boundary_edges, " +
                        "num_outgoing_boundary_edges FROM partition " +
                        "WHERE partition_id = " + pid;

                rs = stmt.executeQuery(query);

                rs.next();

                blob = rs.getBlob(1);
                numNodesInTable = rs.getInt(2);
                // Non-boundary plus outgoing boundary counts from the header are compared with
                // this partition's EDGE rows; 40 internal and 6 outgoing edges pass only when EDGE
                // holds 46 rows with this partition_id. Incoming boundary edges are not in the
                // sum.
                numEdgesInTable = rs.getInt(3) + rs.getInt(4);

                logInfoMessage("Starting validation of partition " + pid);
                int blobLength = (int)blob.length();
                inputStream = new DataInputStream(blob.getBinaryStream());

                // Header counts and the per-partition attribute bounds come from NODE and EDGE
                // only for non-zero partitions; partition 0 keeps the defaults.
                if(pid != 0) {
                    //
                    // Validate number of nodes
                    //
                    query = "SELECT count(*) FROM NODE WHERE partition_id=" + pid;
                    rs = stmt.executeQuery(query);

                    if (rs.next()) {
                        numNodes = rs.getInt(1);
                    }

                    // num_nodes must equal the NODE rows carrying this partition id; the blob's
                    // own node count is later compared with the same header value, so all three
                    // must agree.
                    if (numNodesInTable != numNodes) {
                        throw new Exception("Header validation failed in partition " + pid + ", node count mismatch " +
                                numNodesInTable + "/" + numNodes);
                    } else {
                        logValidation("  Header node count: OK", verbose);
                    }

                    //
                    // Validate edge count, speed limit, functional class, and length
                    //
                    query = "SELECT count(*), min(func_class), max(func_class)," +
                            "min(length), max(length), min(speed_limit), max(speed_limit) from EDGE where partition_id=" + pid;

                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        numEdges = rs.getInt(1);
                        minFuncClass = rs.getInt(2);
                        maxFuncClass = rs.getInt(3);
                        minEdgeLength = rs.getFloat(4);
                        maxEdgeLength = rs.getFloat(5);
                        minSpeedLimit = rs.getInt(6);
                        maxSpeedLimit = rs.getInt(7);
                    }

                    if (numEdgesInTable != numEdges) {
                        throw new Exception("Header validation falied in partition " + pid + ", edge count mismatch " +
                                numEdgesInTable + "/" + numEdges);
                    } else {
                        logValidation("  Header edge count: OK", verbose);
                    }
                }

                //
                // Validate partition number
                //
                if(pid != (storedPartitionID = inputStream.readInt())) {
                    throw new Exception("Blob validation failed in partition " + pid + ", partition ID mismatch");
                } else {
                    logValidation("  BLOB partition id: OK", verbose);
                }
                //
                // Validate blob length
                //
                if(blobLength > maxBlobLength) {
                    throw new Exception("Blob validation failed in partition " + pid + ", invalid BLOB length");
                } else {
                    logValidation("  BLOB length: OK", verbose);
                }

                //
                // Validate node header
                //
                if(numNodesInTable != (numNodes = inputStream.readInt())) {
                    throw new Exception("Blob validation failed in partition " + pid + ", node count mismatch");
                } else {
                    logValidation("  BLOB node count: OK", verbose);
                }

                //
                // Validate the node full information
                //
                // Read node information from blob
                //
               for (int i = 0; i < numNodes; i++) {
                    // All fields of a node are read before any check, so the stream stays aligned
                    // and a failing check can report the node id.
                    nodeID = readLongID(inputStream);
                    xCoord = inputStream.readFloat();
                    yCoord = inputStream.readFloat();
                    isHighway = inputStream.readBoolean();
                    partitionID = inputStream.readInt();

                    // Node ids must lie between the NODE table's overall minimum and maximum.
                    if(nodeID < minNodeID || nodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid node ID " + nodeID);
                    }

                    if (xCoord < minX || xCoord > maxX) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid latitude " + xCoord + " for node ID " + nodeID);
                    }

                    if (yCoord < minY || yCoord > maxY) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid longitude " + yCoord + " for node ID " + nodeID);
                     }

                    // In a non-zero partition every node must carry that partition's id; in
                    // partition 0 any id from 0 to the largest partition id passes, since its
                    // nodes keep their own p_id.
                    if (pid != 0) {
                        if (pid != partitionID) {
                            throw new Exception("Blob validation failed in partition " + pid + ", invalid partition ID " + partitionID + " for node ID " + nodeID);
                        }
                    }
                    else if (partitionID < 0 || partitionID > maxPartitionID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid partition ID " + partitionID + " for node ID " + nodeID);
                    }
                    
                    // Adjacent edge ids are only range-checked; they are not matched against the
                    // edge records that follow.
                    numOutEdges = inputStream.readInt();
                    for (int j = 0; j < numOutEdges; j++) {
                        edgeID = readLongID(inputStream);
                        if(edgeID < minEdgeID || edgeID > maxEdgeID) {
                            throw new Exception("Blob validation failed in partition " + pid + ", invalid out edge " + edgeID + " for node ID " + nodeID);
                        }
                    }
                    numInEdges = inputStream.readInt();
                    for (int j = 0; j < numInEdges; j++) {
                        edgeID = readLongID(inputStream);
                        if(edgeID < minEdgeID || edgeID > maxEdgeID) {
                            throw new Exception("Blob validation failed in partition " + pid + ", invalid in edge " + edgeID + " for node ID " + nodeID);
                        }
                    }                	
                }
                //
                // If we made it here without a validation error then notify the user
                //
                logValidation("  BLOB information for " + numNodes + " nodes: OK", verbose);

                //
                // Validate Edge Header counts
                //
                numIntEdges = inputStream.readInt();
                numOutBoundEdges = inputStream.readInt();
                numInBoundEdges = inputStream.readInt();

                //
                // Read internal edge information from blob
                //
                edgeTurnRestrictionCount = 0;
                // The restriction count is reset once before the loop; with noTurnRestrictions set
                // it stays 0 for every internal and incoming edge, so no restriction ids are read.
                for (int i = 0; i < numIntEdges; i++) {
                    edgeID = readLongID(inputStream);
                    srcNodeID = readLongID(inputStream);
                    destNodeID = readLongID(inputStream);
                    edgeLength = inputStream.readFloat();
                    speedLimit = inputStream.readShort();
                    funcClass = inputStream.readShort();
                    // Internal edges are checked against the bounds in force for this partition;
                    // any edge id within the EDGE table's range is accepted.
                    if (edgeID < minEdgeID || edgeID > maxEdgeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid internal edge id " + edgeID);
                    }

                    if (srcNodeID < minNodeID || srcNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid start node ID " + srcNodeID + " for internal edge ID " + edgeID);
                    }

                    if (destNodeID < minNodeID || destNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid end node ID " + destNodeID + " for internal edge ID " + edgeID);
                    }

                    if ( edgeLength < minEdgeLength || edgeLength > maxEdgeLength) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid edge length " + edgeLength + " for internal edge ID " + edgeID);
                    }

                    if (speedLimit < minSpeedLimit || speedLimit > maxSpeedLimit) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid speed limit " + speedLimit + " for internal edge ID " + edgeID);
                    }

                    if (funcClass < minFuncClass || funcClass > maxFuncClass) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid functional class " + funcClass + " for internal edge ID " + edgeID);
                    }

                    if (!noTurnRestrictions) {
                        edgeTurnRestrictionCount = inputStream.readInt();
                    }

                    if (edgeTurnRestrictionCount > 0) {
                        for (int j = 0; j < edgeTurnRestrictionCount; j++) {
                            turnRestrictionEdgeID = readLongID(inputStream);
                            if (turnRestrictionEdgeID < minEdgeID || turnRestrictionEdgeID > maxEdgeID) {
                                throw new Exception("Blob validation failed in partition " + pid + ", invalid turn restriction edge " +
                                        turnRestrictionEdgeID + " for edge ID " + edgeID);
                            }
                        }
                    }
                }

                logValidation("  BLOB information for " + numIntEdges + " internal edges: OK", verbose);

                //
                // Read outbound edge information from blob
                //
                for (int i = 0; i < numOutBoundEdges; i++) {

                    edgeID = readLongID(inputStream);
                    srcNodeID = readLongID(inputStream);
                    destNodeID = readLongID(inputStream);

                    // The end node's partition id is read before the length, matching the write
                    // order, and must lie between 0 and the largest partition id.
                    int endNodePID = inputStream.readInt();
                    edgeLength = inputStream.readFloat();
                    speedLimit = inputStream.readShort();
                    funcClass = inputStream.readShort();

                    if (edgeID < minEdgeID || edgeID > maxEdgeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid outbound edge id " + edgeID);
                    }

                    if (srcNodeID < minNodeID || srcNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid start node ID " + srcNodeID + " for outbound edge ID " + edgeID);
                    }

                    if (destNodeID < minNodeID || destNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid end node ID " + destNodeID + " for outbound edge ID " + edgeID);
                    }

                    if ( endNodePID < 0 || endNodePID > maxPartitionID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid start node partition ID " + endNodePID +  " for edge ID " + edgeID);
                    }

                    if ( edgeLength < minEdgeLength || edgeLength > maxEdgeLength) {

                        throw new Exception("Blob validation failed in partition " + pid + ", invalid edge length " + edgeLength + " for outbound edge ID " + edgeID);
                    }

                    if (speedLimit < minSpeedLimit || speedLimit > maxSpeedLimit) {

                        throw new Exception("Blob validation failed in partition " + pid + ", invalid speed limit " + speedLimit + " for outbound edge ID " + edgeID);
                    }

                    if (funcClass < minFuncClass || funcClass > maxFuncClass) {

                        throw new Exception("Blob validation failed in partition " + pid + ", invalid functional class " + funcClass + " for outbound edge ID " + edgeID);
                    }
                }

                logValidation("  BLOB information for " + numOutBoundEdges + " outbound boundary edges: OK", verbose);

                //
                // Read inbound edge information from blob
                //
                for (int i = 0; i < numInBoundEdges; i++) {

                    edgeID = readLongID(inputStream);
                    srcNodeID = readLongID(inputStream);
                    destNodeID = readLongID(inputStream);


                    int startNodePID = inputStream.readInt();
                    edgeLength = inputStream.readFloat();
                    speedLimit = inputStream.readShort();
                    funcClass = inputStream.readShort();

                    if (edgeID < minEdgeID || edgeID > maxEdgeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid inbound edge " + edgeID);
                    }

                    if (srcNodeID < minNodeID || srcNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid start node ID " + srcNodeID + " for inbound edge ID " + edgeID);
                    }

                    if (destNodeID < minNodeID || destNodeID > maxNodeID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid end node ID " + destNodeID + " for inbound edge ID " + edgeID);
                    }

                    if (startNodePID < 0 || startNodePID > maxPartitionID) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid start node partition ID " + startNodePID + " for edge ID " + edgeID);
                    }

                    // Incoming boundary edges are checked against fixed bounds instead of the
                    // per-partition values: length at least 0, speed limit 0 to 999 and functional
                    // class 1 to 5.
                    if ( edgeLength < 0) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid edge length " + edgeLength + " for inbound edge ID " + edgeID);
                    }

                    if (speedLimit < 0 || speedLimit > 999) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid speed limit " + speedLimit + " for outbound edge ID " + edgeID);
                    }

                    if (funcClass < 1 || funcClass > 5 ) {
                        throw new Exception("Blob validation failed in partition " + pid + ", invalid functional class " + funcClass + " for outbound edge ID " + edgeID);
                    }

                    if (!noTurnRestrictions) {
                        edgeTurnRestrictionCount = inputStream.readInt();
                    }

                    if (edgeTurnRestrictionCount > 0) {
                        for (int j = 0; j < edgeTurnRestrictionCount; j++) {
                            turnRestrictionEdgeID = readLongID(inputStream);
                            if (turnRestrictionEdgeID < minEdgeID || turnRestrictionEdgeID > maxEdgeID) {
                                throw new Exception("Blob validation failed in partition " + pid + ", invalid turn restriction edge " +
                                        turnRestrictionEdgeID + " for edge ID " + edgeID);
                            }
                        }
                    }
                }
                logValidation("  BLOB information for " + numInBoundEdges + " inbound boundary edges: OK", verbose);
            } // for each partition
            // Reached only when every partition in the range passed every check.
            logInfoMessage("Partition validation complete");
            rs.close();
        	stmt.close();
        } catch (Exception e) {
            logMessage("ERROR: **** Exception thrown, trace file produced\n" +
                       "ERROR: **** " + e.getMessage(), true);
            e.printStackTrace();
            // Any failure, including a missing row or a blob shorter than its counts, is logged
            // and turned into an Error. The caller sees the validation fail, and finally still
            // closes the statement, with its last result set, and the log.
            throw new Error("Oracle partition validation failed!");
        } finally {
            try {
                if (stmt != null) stmt.close();
                logFile.close();
                logFile = null;
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Method DBPartitionBlob ...
     * @param inConnection Connection;
     * @param nodeTable partitioned node table
     * @param edgeTable partitioned edge table
     * @param superNodeTable super node table
     * @param superEdgeTable super edge table
     * @param partitionTable table stores subnetwork blob
     *
     * Generate partition Blob
     */
    public static void DBPartitionBlob(Connection inConnection, String nodeTable, String edgeTable,
                                       String superNodeTable, String superEdgeTable,  String partitionTable) {
        // totalTime's readings appear only in log messages.
        GraphTimer totalTime = new GraphTimer();

        logInfoMessage("Starting database partition blob generation");
        try {
            Statement stmt = inConnection.createStatement();

            // A missing input table throws, and the catch routes it to logErrorMessage, which ends
            // the call with an Error.
            if (!tableExists(inConnection, nodeTable)) {
                throw new Exception("Partitioned Node Table Not Found");
            }

            if (!tableExists(inConnection, edgeTable)) {
                throw new Exception("Partitioned Edge Table Not Found");
            }

            if (!tableExists(inConnection, superNodeTable)) {
                throw new Exception("Super Node Table Not Found");
            }

            if (!tableExists(inConnection, superEdgeTable)) {
                throw new Exception("Super Edge Table Not Found");
            }
            // getPartitionNodes marks the highway nodes from this set, read from the given table.
            superNodes = getSuperNodes(inConnection, superNodeTable);

            //remove the old table if present
            if (tableExists(inConnection, partitionTable)) {
                // Dropping the old table discards every stored partition, so unlike
                // RecoverDBPartitionBlob this always rebuilds from partition 1.
                stmt.executeUpdate("DROP TABLE " + partitionTable);
                inConnection.commit();
            }
            createPartitionTable(inConnection, partitionTable);

            // Each row is first inserted with an empty blob so a LOB locator exists, then selected
            // FOR UPDATE to lock the row and obtain that locator, filled through its output
            // stream, and finally given its four counts by updateSNW.
            String insertPartition = "INSERT INTO " + partitionTable +
                    " (PARTITION_ID, SUBNETWORK) " +
                    "VALUES (?,EMPTY_BLOB())";

            String selectSNWLob =
                    "SELECT SUBNETWORK FROM  " + partitionTable +
                            " WHERE PARTITION_ID = ? FOR UPDATE";

            String updateSNW =
                    "UPDATE " + partitionTable + " SET " +
                        " NUM_NODES = ? ," +
                        " NUM_NON_BOUNDARY_EDGES = ?, " +
                        " NUM_OUTGOING_BOUNDARY_EDGES = ?, " +
                        " NUM_INCOMING_BOUNDARY_EDGES = ? " +
                            " WHERE PARTITION_ID = ?";

            int pid;
            // With autocommit off, partitions become permanent in groups of noToCommit and at the
            // final commit.
            inConnection.setAutoCommit(false);

            {
                // Partitions are expected to be numbered 1 through max(p_id) without gaps: an id
                // with no nodes, no internal edges, or no boundary edges in either direction
                // throws and ends the run with an Error.
                String input_sql =
                        "SELECT /*+ PARALLEL(" + nodeTable + ") */ max(p_id) FROM " + nodeTable;
                ResultSet rs;
                int no_partitions = 0;
                int processed = 0;
                rs = stmt.executeQuery(input_sql);
                if (rs.next()) {
                    no_partitions = rs.getInt(1);
                    rs.close();
                    logInfoMessage( no_partitions + " partitions found in " + totalTime.deltaDuration() + "seconds");
                } else {
                    rs.close();
                    return;
                }

                // Only ids 1 to no_partitions are written; partition 0 is not produced here.
                for (int i = 1; i <= no_partitions; i++) {
                    pid = i;

                    //Read one Partition nodes and edges
                    Vector partitionNodes = getPartitionNodes(inConnection,nodeTable,pid);
                    if ((partitionNodes == null) || (partitionNodes.size() == 0))
                        throw new Exception("Partition: " + pid + " has empty Nodes");
                    Vector pEdges = getPartitionInternalEdges(inConnection,edgeTable,pid);
                    if ((pEdges == null) || (pEdges.size() == 0))
                        throw new Exception("Partition: " + pid + " has empty Internal Edges");

                    Vector outBoundaryEdges = getPartitionBoundaryOutEdges(inConnection,edgeTable,pid);
                    if ((outBoundaryEdges == null) || (outBoundaryEdges.size() == 0))
                        throw new Exception("Partition: " + pid + " has empty Boundary Edges");

                    Vector inBoundaryEdges = getPartitionBoundaryInEdges(inConnection,edgeTable,pid);
                    if ((inBoundaryEdges == null) || (inBoundaryEdges.size() == 0))
                        throw new Exception("Partition: " + pid + " has empty Boundary Edges");

                    logInfoMessage("Partition " + pid + " read:" + partitionNodes.size() + " nodes: " + pEdges.size() +
                                " non-boundary Edges: " + outBoundaryEdges.size() + " boundary outEdges:" +
                                inBoundaryEdges.size() + " boundary inEdges");

                    //
                    // insert nodes into a table as a blob for one partition
                    //
                    PreparedStatement insertStmt =
                            inConnection.prepareStatement(insertPartition);
                    insertStmt.setInt(1, pid);
                    insertStmt.executeUpdate();
                    insertStmt.close();

                    PreparedStatement selectStmt = inConnection.prepareStatement(selectSNWLob);

                    selectStmt.setInt( 1, pid);
                    ResultSet rset = selectStmt.executeQuery();
                    rset.next();
                    // The cast requires the Oracle driver's own BLOB class, whose
                    // getBinaryOutputStream writes into the locked locator.
                    BLOB blob = (BLOB)rset.getBlob(1);

                    selectStmt.close();

                    PreparedStatement updateStmt = inConnection.prepareStatement(updateSNW);
                    OutputStream blobStream = blob.getBinaryOutputStream();
                    DataOutputStream os = new DataOutputStream(blobStream);
                    //
                    // Prepare one blob:
                    //
                    os.writeInt(pid);
                    // The partition id written just before and this node count form the eight
                    // header bytes every reader checks first.
                    os.writeInt(partitionNodes.size());

                    logInfoMessage("    start generating node information for partition " + pid);
                    for (int j = 0; j < partitionNodes.size(); j++) {
                        ElocationNode el = (ElocationNode)partitionNodes.elementAt(j);
                        os.writeLong(el.getNodeID());
                        os.writeFloat(el.getX());
                        os.writeFloat(el.getY());
                        os.writeBoolean(el.isHighwayNode());
                        os.writeInt(el.getPartitionID());
                        //Write Adj List
                        long[] outEdgesList = el.getOutEdges();
                        // A null adjacency array is written as count 0, so readers always find a
                        // count.
                        if (outEdgesList == null) {
                            os.writeInt(0);
                        } else {
                            os.writeInt(outEdgesList.length);
                            for (int k = 0; k < outEdgesList.length; k++) {
                                os.writeLong(outEdgesList[k]);
                            }
                        }
                        long[] inEdgesList = el.getInEdges();
                        if (inEdgesList == null) {
                            os.writeInt(0);
                        } else {
                            os.writeInt(inEdgesList.length);
                            for (int k = 0; k < inEdgesList.length; k++) {
                                os.writeLong(inEdgesList[k]);
                            }
                        }
                    }
                    logInfoMessage("    completed generation of node information for partition " + pid +
                            " in " + totalTime.deltaDuration() + " seconds");
                                //
                // write internal edges count
                //
                if (pEdges == null)
                    os.writeInt(0);
                else
                    os.writeInt(pEdges.size());
                //
                // write out bound edges count
                //
                if (outBoundaryEdges == null)
                    os.writeInt(0);
                else
                    os.writeInt(outBoundaryEdges.size());
                //
                // write in bound edges
                //
                if (inBoundaryEdges == null)
                    os.writeInt(0);
                else
                    os.writeInt(inBoundaryEdges.size());

                //
                // Write Internal Edges
                if (pEdges != null) {
                    // This layout has no restriction count after internal or incoming records, so
                    // readers must run with noTurnRestrictions set; parsePartitionBlob always
                    // expects the counts.
                    for (int j = 0; j < pEdges.size(); j++) {
                        ElocationEdge ee = (ElocationEdge)pEdges.elementAt(j);
                        os.writeLong(ee.getEdgeID());
                        os.writeLong(ee.getStartNodeID());
                        os.writeLong(ee.getEndNodeID());
                        os.writeFloat(ee.getLength());
                        os.writeShort(ee.getSpeedLimit());
                        os.writeShort(ee.getFuncClass());
                    }
                }

                if (outBoundaryEdges != null) {
                    for (int j = 0; j < outBoundaryEdges.size(); j++) {
                        ElocationEdge ee = (ElocationEdge)outBoundaryEdges.elementAt(j);
                        os.writeLong(ee.getEdgeID());
                        os.writeLong(ee.getStartNodeID());
                        os.writeLong(ee.getEndNodeID());
                        // The end node's partition id sits between the node ids and the length.
                        os.writeInt(ee.getEndNodePID());
                        os.writeFloat(ee.getLength());
                        os.writeShort(ee.getSpeedLimit());
                        os.writeShort(ee.getFuncClass());
                    }
                }

                // Write Boundary Edges
                if (inBoundaryEdges != null) {
                    for (int j = 0; j < inBoundaryEdges.size(); j++) {
                        ElocationEdge ee = (ElocationEdge)inBoundaryEdges.elementAt(j);
                        os.writeLong(ee.getEdgeID());
                        os.writeLong(ee.getStartNodeID());
                        os.writeLong(ee.getEndNodeID());
                        // Incoming records put the start node's partition id in the same slot
                        // outgoing records use for the end node's.
                        os.writeInt(ee.getStartNodePID());
                        os.writeFloat(ee.getLength());
                        os.writeShort(ee.getSpeedLimit());
                        os.writeShort(ee.getFuncClass());
                    }
                }

                 rset.close();

                // These counts must equal the ones written into the blob; validatePartition
                // compares num_nodes with the blob's node count.
                updateStmt.setInt(1, partitionNodes.size());
                updateStmt.setInt(2, pEdges.size());
                updateStmt.setInt(3, outBoundaryEdges.size());
                updateStmt.setInt(4, inBoundaryEdges.size());
                updateStmt.setInt(5, pid);
                updateStmt.executeUpdate();
                updateStmt.close();
                blobStream.close();
                os.close();
                processed++;
                logInfoMessage( "Partition Blob : " + pid + " Done... takes " + totalTime.deltaDuration() + " sec...");

                // processed counts partitions since the last commit; the commit after the loop
                // covers the remainder.
                if (processed >= noToCommit) {
                    processed = 0;
                    inConnection.commit();
                }
            }

            logInfoMessage("Partition Blob  Done... takes " + totalTime.duration() + " sec...");
            }
            inConnection.commit();
            inConnection.setAutoCommit(true);
            stmt.close();
        } catch (Exception e) {
            // Groups committed before a failure stay in the table.
            logErrorMessage(e);
            e.printStackTrace();
        }
    }
    /**
     * Method RecoverDBPartitionBlob ...
     * @param inConnection Connection;
     * @param nodeTable partitioned node table
     * @param edgeTable partitioned edge table
     * @param superNodeTable super node table
     * @param superEdgeTable super edge table
     * @param partitionTable table stores subnetwork blob
     * @param maxBatchSize maximum number of partitions generated in one call
     *
     * Generate partition Blob, continuing after the highest partition already stored
     */
    public static void RecoverDBPartitionBlob(Connection inConnection, String nodeTable, String edgeTable,
                                              String superNodeTable, String superEdgeTable,  String partitionTable, int maxBatchSize) {
        GraphTimer tm = new GraphTimer();
        ResultSet rs;
        // The super node ID set is cached in a static field and read only when it is unset.
        // getPartitionNodes depends on it, so it must be loaded before any partition's nodes are
        // read; DBPartitionBlob reads it afresh on each call.
        if (superNodes == null) {
            // Read super node ids.
            superNodes = getSuperNodes(inConnection, superNodeTable);
            // Logged only when the set is loaded; later calls reuse it and skip this message.
            logInfoMessage(superNodes.size() + " Super Nodes read in " + tm.duration() + " seconds");
            tm.reset();
        }

        int pid = 1;

        try {


            Statement stmt = inConnection.createStatement();

            if(!tableExists(inConnection,nodeTable)) {
                throw new Exception("Partitioned Node Table Not Found");
            }

            if(!tableExists(inConnection,edgeTable)) {
                throw new Exception("Partitioned Edge Table Not Found");
            }
            if(!tableExists(inConnection,superNodeTable)) {
                throw new Exception("Super Node Table Not Found");
            }
            if(!tableExists(inConnection,superEdgeTable)) {
                throw new Exception("Super Edge Table Not Found");
            }

            // An existing table keeps its rows, which is what lets repeated calls continue where
            // the last one stopped.
            if(!tableExists(inConnection,partitionTable)) {
                createPartitionTable(inConnection,partitionTable);
                inConnection.commit();
            }

            // Create a new row for partition pid in the partition table
            String op = "INSERT INTO " + partitionTable +
                    " (PARTITION_ID, SUBNETWORK) "+
                    "VALUES (?,EMPTY_BLOB())";

            // Empty blob into a blob locator variable.
            String sql = "SELECT SUBNETWORK FROM  " + partitionTable +
                    " WHERE PARTITION_ID = ? FOR UPDATE";

            // Update the database (not committed) from the blob locator variable.
            String sql1 = "UPDATE "+ partitionTable + " SET SUBNETWORK = ? ," +
                    " NUM_NODES = ? ," +
                    " NUM_NON_BOUNDARY_EDGES = ?, " +
                    " NUM_OUTGOING_BOUNDARY_EDGES = ?, " +
                    " NUM_INCOMING_BOUNDARY_EDGES = ?  " +
                    " WHERE PARTITION_ID = ?";

            int no_partitions=0;

            inConnection.setAutoCommit(false);


            int pid_start;
            {
                // max on an empty table returns one row holding NULL, which getInt reads as 0, so
                // a fresh table starts at partition 1; otherwise the id after the highest stored
                // one is next.
                String input_sql = "SELECT max(partition_id) FROM " + partitionTable;
                rs= stmt.executeQuery(input_sql);
                if(rs.next()) {
                    pid_start = rs.getInt(1);
                    pid_start++;
                    logInfoMessage("Continuing from partition id: " + pid_start);
                }
                else {
                    pid_start = 1;
                    logInfoMessage("Starting from partition id: " + pid_start);
                }
                rs.close();
            }

            String input_sql ="SELECT /*+ PARALLEL(" + nodeTable +") */ max(p_id) FROM " + nodeTable;
            rs= stmt.executeQuery(input_sql);
            int processed = 0;
            int pid_end;
            if(rs.next()) {
                pid_end = rs.getInt(1);
                //Close ResultSet
                rs.close();
            }
            else {
                //Close ResultSet
                rs.close();
                return;
            }

            // Nothing is left to write once every id up to max(p_id) has a row.
            if(pid_start > pid_end) {
                stmt.close();
                return;
            }

            // cap the max batch size
            if (pid_end > pid_start + maxBatchSize - 1)
                pid_end = pid_start + maxBatchSize - 1;
            // The range is capped to maxBatchSize ids: with 60 partitions stored and maxBatchSize
            // 60, pid_start is 61 and pid_end becomes at most 120.
            for (int i=pid_start; i<=pid_end; i++) {

                pid = i;

                //Read one Partition nodes and edges
                Vector partitionNodes = getPartitionNodes(inConnection,nodeTable,pid);
                if ((partitionNodes == null) || (partitionNodes.size() == 0))
                    throw new Exception("Partition: " + pid + " has empty Nodes");
                Vector pEdges = getPartitionInternalEdges(inConnection,edgeTable,pid);
                if ((pEdges == null) || (pEdges.size() == 0))
                    throw new Exception("Partition: " + pid + " has empty Internal Edges");

                Vector outBoundaryEdges = getPartitionBoundaryOutEdges(inConnection,edgeTable,pid);
                if ((outBoundaryEdges == null) || (outBoundaryEdges.size() == 0))
                    throw new Exception("Partition: " + pid + " has empty Boundary Edges");

                Vector inBoundaryEdges = getPartitionBoundaryInEdges(inConnection,edgeTable,pid);
                if ((inBoundaryEdges == null) || (inBoundaryEdges.size() == 0))
                    throw new Exception("Partition: " + pid + " has empty Boundary Edges");

                // writePartition leaves its rows uncommitted; this loop commits them every
                // noToCommit partitions and once after the loop.
                writePartition(inConnection,partitionTable,partitionNodes,pEdges,outBoundaryEdges,inBoundaryEdges,pid);
                logInfoMessage("Blob creation for partition: " + pid + " completed in " + tm.deltaDuration() + " seconds");

                processed++;
                // Commit every noToCommit partitions after processing them
                if(processed >= noToCommit) {
                    processed = 0;
                    inConnection.commit();
                }
            }
            inConnection.commit();
            inConnection.setAutoCommit(true);
            stmt.close();
        } catch (Exception e) {
            // Partitions committed before a failure stay in the table.
            logErrorMessage(e);
            e.printStackTrace();
        }
    }

        //
    // Output one partition to partition table with a partition id
    //
    private static void writePartition(Connection inConnection, String partitionTable, Vector partitionNodes,
                               Vector pEdges, Vector outBoundaryEdges,Vector inBoundaryEdges, int pid) {
        try {
            // create the partition table if it is missing
            if (!tableExists(inConnection, partitionTable)) {
                // Created only when missing. The schema declares no key on partition_id, so
                // writing an id that is already stored adds another row.
                createPartitionTable(inConnection, partitionTable);
                inConnection.commit();
            }
            String insertPartition = "INSERT INTO " + partitionTable +
                    " (PARTITION_ID, SUBNETWORK) " +
                    "VALUES (?,EMPTY_BLOB())";

            // Empty blob into a blob locator variable.
            String selectSNWLob = "SELECT SUBNETWORK FROM  " + partitionTable +
                    " WHERE PARTITION_ID = ? FOR UPDATE";

            // Update the database (not committed) from the blob locator variable.
            String updateSNW = "UPDATE " + partitionTable + " SET " +
                    " NUM_NODES = ? ," +
                    " NUM_NON_BOUNDARY_EDGES = ?, " +
                    " NUM_OUTGOING_BOUNDARY_EDGES = ?, " +
                    " NUM_INCOMING_BOUNDARY_EDGES = ?  " +
                    " WHERE PARTITION_ID = ?";


            PreparedStatement pStmt;
            ResultSet rset;

            // Nothing is committed here; the caller's commit makes the row and its blob permanent.
            inConnection.setAutoCommit(false);

            // Only nodes and internal edges must be non-empty; the boundary vectors may be empty
            // but not null, since their sizes are logged and stored, which lets partition 0 be
            // written with two empty vectors.
            if ((partitionNodes == null) || (partitionNodes.size() == 0))
                throw new Exception("Partition: " + pid + " has empty Nodes");
            if ((pEdges == null) || (pEdges.size() == 0))
                throw new Exception("Partition: " + pid + " has empty Internal Edges");

            logInfoMessage("Partition " + pid + " read: " + partitionNodes.size() + " nodes: " + pEdges.size() +
                    " non-boundary edges: " + outBoundaryEdges.size() + " boundary out edges: " +
                    inBoundaryEdges.size() + " boundary in edges");

            //
            // insert nodes into a table as a blob for one partition
            //
            pStmt = inConnection.prepareStatement(insertPartition);
            // Same insert, lock, stream and update sequence as DBPartitionBlob.
            pStmt.setInt(1, pid);
            pStmt.executeUpdate();
            pStmt.close();

            pStmt = inConnection.prepareStatement(selectSNWLob);

            pStmt.setInt(1, pid);
            rset = pStmt.executeQuery();
            rset.next();
            BLOB blob = (BLOB)rset.getBlob(1);

            pStmt.close();

            PreparedStatement updateStmt = inConnection.prepareStatement(updateSNW);
            OutputStream blobStream = blob.getBinaryOutputStream();
            DataOutputStream os = new DataOutputStream(blobStream);
            //
            // Prepare one blob:
            //
            os.writeInt(pid);
            os.writeInt(partitionNodes.size());
            logInfoMessage("    generating node information for partition " + pid);
            for (int j = 0; j < partitionNodes.size(); j++) {
                ElocationNode el = (ElocationNode)partitionNodes.elementAt(j);
                os.writeLong(el.getNodeID());
                os.writeFloat(el.getX());
                os.writeFloat(el.getY());
                os.writeBoolean(el.isHighwayNode());
                // For ordinary partitions this is the id passed to getPartitionNodes; for
                // partition 0 it is each node's own p_id.
                os.writeInt(el.getPartitionID());
                //Write Adj List
                long[] outEdgesList = el.getOutEdges();
                if (outEdgesList == null) {
                    os.writeInt(0);
                } else {
                    os.writeInt(outEdgesList.length);
                    for (int k = 0; k < outEdgesList.length; k++) {
                        os.writeLong(outEdgesList[k]);
                    }
                }
                long[] inEdgesList = el.getInEdges();
                if (inEdgesList == null) {
                    os.writeInt(0);
                } else {
                    os.writeInt(inEdgesList.length);
                    for (int k = 0; k < inEdgesList.length; k++) {
                        os.writeLong(inEdgesList[k]);
                    }
                }
            }
            //
            // write internal edges count
            //
            if (pEdges == null)
                os.writeInt(0);
            else
                os.writeInt(pEdges.size());
            //
            // write out bound edges count
            //
            if (outBoundaryEdges == null)
                os.writeInt(0);
            else
                os.writeInt(outBoundaryEdges.size());
            //
            // write in bound edges
            //
            if (inBoundaryEdges == null)
                os.writeInt(0);
            else
                os.writeInt(inBoundaryEdges.size());
            //
            // Write Internal Edges
            //
            if (pEdges != null) {
                logInfoMessage("    generating non-boundary edge information for partition " + pid);
                for (int j = 0; j < pEdges.size(); j++) {
                    ElocationEdge ee = (ElocationEdge)pEdges.elementAt(j);
                    os.writeLong(ee.getEdgeID());
                    os.writeLong(ee.getStartNodeID());
                    os.writeLong(ee.getEndNodeID());
                    os.writeFloat(ee.getLength());
                    os.writeShort(ee.getSpeedLimit());
                    os.writeShort(ee.getFuncClass());

                    // Each internal edge ends with an int count and 8-byte restricting edge ids,
                    // null written as 0; in partition 0 the list holds only restricting edges that
                    // are super edges.
                    long[] edgeTurnRestrictions = ee.getTurnRestrictions();

                    if (edgeTurnRestrictions == null) {
                        os.writeInt(0);
                    } else {
                        os.writeInt(edgeTurnRestrictions.length);
                        for (int k = 0; k < edgeTurnRestrictions.length; k++) {
                            os.writeLong(edgeTurnRestrictions[k]);
                        }
                    }
                }
            }

            //
            // Write Outgoing Boundary Edges
            //
            if (outBoundaryEdges != null) {
                logInfoMessage("    generating out edge information for partition " + pid);
                // Outgoing records carry no restriction list; getPartitionBoundaryOutEdges builds
                // them without one.
                for (int j = 0; j < outBoundaryEdges.size(); j++) {
                    ElocationEdge ee = (ElocationEdge)outBoundaryEdges.elementAt(j);
                    os.writeLong(ee.getEdgeID());
                    os.writeLong(ee.getStartNodeID());
                    os.writeLong(ee.getEndNodeID());
                    os.writeInt(ee.getEndNodePID());
                    os.writeFloat(ee.getLength());
                    os.writeShort(ee.getSpeedLimit());
                    os.writeShort(ee.getFuncClass());
                }
            }

            //
            // Write Incoming Boundary Edges
            //
            if (inBoundaryEdges != null) {
                logInfoMessage("    generating in edge information for partition " + pid);
                for (int j = 0; j < inBoundaryEdges.size(); j++) {
                    ElocationEdge ee = (ElocationEdge)inBoundaryEdges.elementAt(j);
                    os.writeLong(ee.getEdgeID());
                    os.writeLong(ee.getStartNodeID());
                    os.writeLong(ee.getEndNodeID());
                    os.writeInt(ee.getStartNodePID());
                    os.writeFloat(ee.getLength());
                    os.writeShort(ee.getSpeedLimit());
                    os.writeShort(ee.getFuncClass());

                    // Incoming records end with the restriction list converted from the edge
                    // table's turn_restrictions column.
                    long[] edgeTurnRestrictions = ee.getTurnRestrictions();

                    if (edgeTurnRestrictions == null) {
                        os.writeInt(0);
                    } else {
                        os.writeInt(edgeTurnRestrictions.length);
                        for (int k = 0; k < edgeTurnRestrictions.length; k++) {
                            os.writeLong(edgeTurnRestrictions[k]);
                        }
                    }
                }
            }

            rset.close();

            updateStmt.setInt(1, partitionNodes.size());
            updateStmt.setInt(2, pEdges.size());
            updateStmt.setInt(3, outBoundaryEdges.size());
            updateStmt.setInt(4, inBoundaryEdges.size());
            updateStmt.setInt(5, pid);
            updateStmt.executeUpdate();
            updateStmt.close();
            blobStream.close();
            os.close();
        } catch (Exception e) {
            // A failure becomes an Error through logErrorMessage, so the caller's following commit
            // is not reached.
            logErrorMessage(e);
            e.printStackTrace();
        }
    }
    /**
     * Method tableExists ...
     * @param inConnection Connection
     * @param tableName table name
     * @return true if this table exists
     */
    private static boolean tableExists(Connection inConnection, String tableName) {
        boolean exists = false;

        try {
            // Looks up the upper-cased name in Oracle's TAB view of the current schema, so a table
            // created with a quoted lower-case name is not found.
            PreparedStatement stmt = inConnection.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ?");
            stmt.setString(1, tableName.toUpperCase());
            ResultSet r  = stmt.executeQuery();
            if(r.next()) {
                if(r.getInt(1)!=0)
                    exists = true;
            }
            r.close();
            stmt.close();
        } catch (Exception e) {
            // A failed lookup throws an Error through logErrorMessage instead of returning false.
            logErrorMessage(e);
            e.printStackTrace();
        }
        return exists;
    }
    /**
     * Method createPartitionTable ...
     * @param inConnection
     * @param tableName
     *
     * Create a Partition Table
     */
    private static void createPartitionTable(Connection inConnection, String tableName) {
        try {
            // An existing table of that name is dropped first, discarding its rows;
            // RecoverDBPartitionBlob and writePartition call this only when the table is missing.
            if (tableExists(inConnection, tableName)) {
                dropTable(inConnection, tableName);
            }

            Statement stmt = inConnection.createStatement();
            String createStmt = "CREATE TABLE " + tableName + partitionSchema;

            logInfoMessage("SQL String: " + createStmt);

            // In Oracle this DDL commits any open transaction of the session.
            stmt.executeUpdate(createStmt);

            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
    }
    /**
     * Method dropTable ...
     * @param inConnection
     * @param tableName
     */
    private static void dropTable(Connection inConnection, String tableName) {
        try {
            // Returns quietly when the table is missing, so callers may call it without checking.
            if(!tableExists(inConnection,tableName)) return;
            Statement stmt = inConnection.createStatement();
            stmt.executeUpdate(" DROP TABLE " +  tableName);
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
    }
    /**
     * Method getPartitionNodes ...
     * @param inConnection
     * @param nodeTableName Partitioned node table
     * @param partition id
     * @return a list of nodes which are in this partition
     */
    private static Vector getPartitionNodes(Connection inConnection,String nodeTableName,int partition) {
        Vector nodes = new Vector();
        long nodeid;
        float x;
        float y;
        boolean superNode;
        int highwayNodes = 0;
        try {
            Statement stmt = inConnection.createStatement();
            long[] outEdges;
            long[] inEdges;
            BigDecimal[] ids;

            // The id is concatenated into the query; vertex_id, x, y and the two edge-id arrays
            // come from rows whose p_id matches.
            ResultSet res = stmt.executeQuery("SELECT vertex_id,x,y,outedges,inedges FROM " + nodeTableName + " WHERE p_id = " + partition);
            while(res.next()) {
                superNode = false;
                nodeid = res.getLong(1);
                x = res.getFloat(2);
                y = res.getFloat(3);
                Array arr = res.getArray(4);
                // Array convert for OUTEDGES
                if(arr == null)
                    outEdges = null;
                else {
                    // The cast requires the driver to return the NUMBER collection as
                    // BigDecimal[]; any other element type throws and ends in an Error through the
                    // catch.
                    ids = (BigDecimal[])arr.getArray();
                    outEdges = new long[ids.length];
                    for(int i=0;i<ids.length;i++) {
                        outEdges[i] = ids[i].longValue();
                    }
                }
                arr = res.getArray(5);
                // Array conver for INEDGES
                if(arr == null)
                    inEdges = null;
                else {
                    ids = (BigDecimal[])arr.getArray();
                    inEdges = new long[ids.length];
                    for(int i=0;i<ids.length;i++) {
                        inEdges[i] = ids[i].longValue();
                    }
                }
                // Part of super graph, set node to super node and keep track
                if(superNodes.contains(new Long(nodeid))) {
                    // Requires the static superNodes set to be loaded first; while it is null the
                    // contains call throws and the catch turns it into an Error. Membership alone
                    // sets the highway flag written to the blob.
                    superNode = true;
                    highwayNodes++;
                }
                // Every node gets the requested partition id, not a value read from the row.
                nodes.add(new ElocationNode(nodeid,partition,x,y,outEdges,inEdges,superNode));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        logInfoMessage("Partition: " + partition + " has " + highwayNodes + " Highway Nodes...");
        return nodes;
    }
    /**
     * Method getSuperNodes ...
     * @param inConnection
     * @param nodeTableName partitioned node table
     * @param superNodeTable the super node ids
     * @param superEdgeTable the super edges
     * @return a list of super nodes
     */
    private static Vector getSuperNodes(Connection inConnection, String nodeTableName, String superNodeTable, String superEdgeTable) {
        Vector nodes = new Vector();

        // Retrieve list of edge ids in the super edge table
        Set edgeIDs = getSuperEdges(inConnection, superEdgeTable);

        long nodeid;
        float x;
        float y;
        boolean superNode = true;

        int rowsSinceMessage = 1;
        int superNodeCount = 0;
        int noProcessed = 0;

        try {
            // The count is read only for progress messages; it does not limit the rows read.
            Statement getCountStmt = inConnection.createStatement();
            String snsql = "SELECT COUNT(*) FROM " + superNodeTable;
            ResultSet rs = getCountStmt.executeQuery(snsql);
            if (rs.next()) {
                superNodeCount = rs.getInt(1);
            }
            rs.close();
            getCountStmt.close();

            Statement stmt = inConnection.createStatement();
            long[] outEdges;
            long[] inEdges;
            BigDecimal[] ids;
            // Joins the node table with the super node table, so only listed nodes present in the
            // node table are returned, each with its own p_id.
            snsql = "SELECT v.vertex_id,v.x,v.y,v.outedges,v.inedges, v.p_id " +
                    "FROM " + nodeTableName + " v, " + superNodeTable + " s " +
                    "WHERE s.node_id = v.vertex_id";

            ResultSet res = stmt.executeQuery(snsql);
            logInfoMessage("Begin processing " + superNodeCount + " super nodes.");
            // logFile must be open here, since flush is called on it directly.
            logFile.flush();
            while(res.next()) {
                int pid = 0;
                superNode = true;
                nodeid = res.getLong(1);
                x = res.getFloat(2);
                y = res.getFloat(3);

                Array arr = res.getArray(4);
                // Array convert for OUTEDGES, keeping only super edges
                if(arr == null)
                    outEdges = null;
                else {
                    ids = (BigDecimal[])arr.getArray();
                    // Edge lists are filtered to super edges through a HashSet: duplicates
                    // collapse and order follows the set's iteration, not the stored array.
                    // Outedges 5, 7, 9 with super edges 5 and 9 keep 5 and 9; if none match, the
                    // list becomes null and is later written as count 0.
                    Set tmpOutEdges = new HashSet();

                   for(int i=0;i<ids.length;i++) {
                        Long id = new Long(ids[i].longValue());
                        if (edgeIDs.contains(id))
                            tmpOutEdges.add(id);
                    }
                    if (tmpOutEdges.size() > 0) {
                        outEdges = new long[tmpOutEdges.size()];
                        int i = 0;
                        Iterator iter = tmpOutEdges.iterator();
                        while (iter.hasNext()) {
                            outEdges[i++] = ((Long)iter.next()).longValue();
                        }
                    }
                    else
                        outEdges = null;
                }

                arr = res.getArray(5);
                // Array convert for INEDGES, keeping only super edges
                if(arr == null)
                    inEdges = null;
                else {
                    ids = (BigDecimal[])arr.getArray();
                    Set tmpInEdges = new HashSet();

                    for(int i=0;i<ids.length;i++) {
                        Long id = new Long(ids[i].longValue());
                        if (edgeIDs.contains(id))
                            tmpInEdges.add(id);
                    }
                    if (tmpInEdges.size() > 0) {
                        inEdges = new long[tmpInEdges.size()];
                        int i = 0;
                        Iterator iter = tmpInEdges.iterator();
                        while (iter.hasNext()) {
                            inEdges[i++] = ((Long)iter.next()).longValue();
                        }
                    }
                    else
                        inEdges = null;
                }

                pid = res.getInt(6);

                // superNode is true for every row, so every node of partition 0 is written as a
                // highway node.
                nodes.add(new ElocationNode(nodeid,pid,x,y,outEdges,inEdges,superNode));
                noProcessed++;

                if (rowsSinceMessage++ >= dumpCount) {
                    rowsSinceMessage = 1;
                    logInfoMessage("...nodes processed: " + noProcessed + "/" + superNodeCount);
                    logFile.flush();
                }
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return nodes;
    }
    /**
     * Method getSuperNodes ...
     * @param inConnection
     * @param superNodeTable
     * @return a set of super nodes
     */
    private static Set getSuperNodes(Connection inConnection, String superNodeTable) {
        // Returns Long ids from node_id; an empty table gives an empty set, and then no node is
        // flagged as highway.
        Set nodes = new HashSet();

        long nodeid;

        try {
            Statement stmt = inConnection.createStatement();
            String snsql = "SELECT node_id FROM " + superNodeTable;


            ResultSet res = stmt.executeQuery(snsql);

            while(res.next()) {

                nodeid = res.getLong(1);

                nodes.add(new Long(nodeid));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Method getSuperEdges ...
     * @param inConnection
     * @param superEdgeTable
     * @return a set of super edges
     */
    private static Set getSuperEdges(Connection inConnection, String superEdgeTable) {
        // Held as a set of Long so each contains check is one hash lookup.
        Set edges = new HashSet();

        long edgeid;

        try {
            Statement stmt = inConnection.createStatement();
            String snsql = "SELECT edge_id FROM " + superEdgeTable;


            ResultSet res = stmt.executeQuery(snsql);

            while(res.next()) {

                edgeid = res.getLong(1);

                edges.add(new Long(edgeid));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return edges;
    }

    /**
     * Method getPartitionBoundaryOutEdges returns a Vector of the edges that represent the boundaries edges
     * @param inConnection
     * @param edgeTableName edges table name in database
     * @param pid Partition ID
     * @return a Vector of edges which form out boundary of this partition
     */
    // get "outgoing" boundary edges, i.e., their starting points are in the current partition
    private static Vector getPartitionBoundaryOutEdges(Connection inConnection, String edgeTableName, int pid) {
        Vector edges = new Vector();
        long edgeID;
        long startNode;
        long endNode;
        int partitionID;
        int endNodePID;
        float length;
        short speedLimit;
        short funcClass;

        try {
            Statement stmt = inConnection.createStatement();

            // Source in pid and target elsewhere; turn_restrictions is not selected, and each edge
            // gets null for it.
            String boundaryGeomQuery =
                    "SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class " +
                            "FROM " + edgeTableName +
                            " WHERE " +
                            " source_p_id  = " + pid +
                            " AND target_p_id != " + pid;
            ResultSet res = stmt.executeQuery(boundaryGeomQuery);
            while(res.next()) {
                edgeID = res.getLong(1);
                startNode = res.getLong(2);
                endNode = res.getLong(3);
                partitionID = res.getInt(4);
                endNodePID = res.getInt(5);
                length = res.getFloat(6);
                speedLimit = res.getShort(7);
                funcClass = res.getShort(8);
                edges.add(new ElocationEdge(edgeID,startNode,endNode,partitionID,endNodePID,length,speedLimit,funcClass,null));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return edges;

    }
    /**
     * Method getPartitionBoundaryInEdges ...
     * @param inConnection
     * @param edgeTableName
     * @param pid Partition ID
     * @return a Vector of edges which form in boundary of this partition
     *
     */
    // get "incoming" boundary edges, i.e., their ending point is in the current partition
    private static Vector getPartitionBoundaryInEdges(Connection inConnection, String edgeTableName, int pid) {
        Vector edges = new Vector();
        long edgeID;
        long startNode;
        long endNode;
        int partitionID;
        int startNodePID;
        float length;
        short speedLimit;
        short funcClass;

        try {
            Statement stmt = inConnection.createStatement();
            long[] edgeIDs;
            BigDecimal[] ids;

            // Mirror of the outgoing query, target in pid and source elsewhere, with the
            // restriction array converted as the node edge lists are.
            String boundaryGeomQuery =
                    " SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class,turn_restrictions " +
                            "FROM " + edgeTableName +
                            " WHERE " +
                            "target_p_id = " + pid +
                            " AND " +
                            "source_p_id != " + pid;
            ResultSet res = stmt.executeQuery(boundaryGeomQuery);
            while(res.next()) {
                edgeID = res.getLong(1);
                startNode = res.getLong(2);
                endNode = res.getLong(3);
                startNodePID = res.getInt(4);
                partitionID = res.getInt(5);
                length = res.getFloat(6);
                speedLimit = res.getShort(7);
                funcClass = res.getShort(8);

                Array arr = res.getArray(9);
                // Array convert for Restricted Edges
                if(arr == null)
                    edgeIDs = null;
                else {
                    ids = (BigDecimal[])arr.getArray();
                    edgeIDs = new long[ids.length];
                    for(int i=0;i<ids.length;i++) {
                        edgeIDs[i] = ids[i].longValue();
                    }
                }

                edges.add(new ElocationEdge(edgeID,startNode,endNode,startNodePID,partitionID,length,speedLimit,funcClass,edgeIDs));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return edges;
    }

    /**
     * Method getPartitionInternalEdges ...
     * @param inConnection
     * @param edgeTableName
     * @param pid Partition ID
     * @return a Vector of edges which inside this partition
     *
     */
    // get edges that are completely inside the partition
    private static Vector getPartitionInternalEdges(Connection inConnection, String edgeTableName, int pid) {

        Vector edges = new Vector();
        long edgeID;
        long startNode;
        long endNode;
        int startNodePID;
        int endNodePID;
        float length;
        short speedLimit;
        short funcClass;

        try {
            Statement stmt = inConnection.createStatement();
            long[] edgeIDs;
            BigDecimal[] ids;

            // For a given pid, each edge whose source_p_id and target_p_id are both non-null and
            // that touches pid falls in exactly one of the three loaders; a NULL partition id
            // matches none of them.
            String edgeGeomQuery =
                    " SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class, turn_restrictions " +
                            "FROM " + edgeTableName +
                            " WHERE " +
                            "source_p_id = " + pid +
                            " AND   target_p_id = " + pid;
            ResultSet res = stmt.executeQuery(edgeGeomQuery);
            while(res.next()) {
                edgeID = res.getLong(1);
                startNode = res.getLong(2);
                endNode = res.getLong(3);
                startNodePID = res.getInt(4);
                endNodePID = res.getInt(5);
                length = res.getFloat(6);
                speedLimit = res.getShort(7);
                funcClass = res.getShort(8);

                Array arr = res.getArray(9);
                // Array convert for Restricted Edges
                if(arr == null)
                    edgeIDs = null;
                else {
                    ids = (BigDecimal[])arr.getArray();
                    edgeIDs = new long[ids.length];
                    for(int i=0;i<ids.length;i++) {
                        edgeIDs[i] = ids[i].longValue();
                    }
                }

                edges.add(new ElocationEdge(edgeID,startNode,endNode,startNodePID,endNodePID,length,speedLimit,funcClass,edgeIDs));
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return edges;
    }
    /**
     * Method getSuperEdges ...
     * @param inConnection
     * @param edgeTableName
     * @param superEdgeTable
     * @return Vector of super edges
     */
    private static Vector getSuperEdges(Connection inConnection, String edgeTableName, String superEdgeTable) {

        Vector edges = new Vector();
        long edgeID, startNode, endNode;
        int startNodePID, endNodePID, superEdgeCount = 0;
        float length;
        short speedLimit, funcClass;
        int rowsSinceMessage = 1;
        long[] turnRestrictions;
        int noProcessed = 0;

        // Retrieve list of edge ids in the super edge table
        Set edgeIDs = getSuperEdges(inConnection, superEdgeTable);

        try {
            Statement getCountStmt = inConnection.createStatement();
            String snsql = "SELECT COUNT(*) FROM " + superEdgeTable;
            ResultSet rs = getCountStmt.executeQuery(snsql);
            if (rs.next()) {
                superEdgeCount = rs.getInt(1);
            }
            rs.close();
            getCountStmt.close();

            Statement stmt = inConnection.createStatement();
            long[] joinedIDs;
            BigDecimal[] ids;

            // Joins the edge table with the super edge table, keeping each edge's own source and
            // target partition ids.
            String edgeGeomQuery =
                    " SELECT e.edge_id, e.source_id, e.target_id, e.source_p_id, e.target_p_id, e.length, e.speed_limit,e.func_class,turn_restrictions " +
                            "FROM " + edgeTableName + " e, " + superEdgeTable + " s " +
                            " WHERE " +
                            "s.edge_id = e.edge_id ";

            ResultSet res = stmt.executeQuery(edgeGeomQuery);
            logInfoMessage("Begin processing " + superEdgeCount + " super edges.");
            logFile.flush();
            while(res.next()) {
                edgeID = res.getLong(1);
                startNode = res.getLong(2);
                endNode = res.getLong(3);
                startNodePID = res.getInt(4);
                endNodePID = res.getInt(5);
                length = res.getFloat(6);
                speedLimit = res.getShort(7);
                funcClass = res.getShort(8);

                Array arr = res.getArray(9);
                // Array convert for Restricted Edges, keeping only super edges
                if(arr == null)
                    turnRestrictions = null;
                else {
                    int totalRestrictions = 0;
                    ids = (BigDecimal[])arr.getArray();
                    // Restricting edges are kept only when they are super edges, in stored order
                    // with duplicates, collected in a full-length scratch array and copied to the
                    // exact size: restrictions 3, 8, 3 with only 3 a super edge give 3, 3. With no
                    // match the list is null.
                    joinedIDs = new long[ids.length];
                    for(int i=0;i<ids.length;i++) {
                        Long id = new Long(ids[i].longValue());
                        if (edgeIDs.contains(id))
                            joinedIDs[totalRestrictions++] = ids[i].longValue();
                    }
                    if (totalRestrictions > 0) {
                        turnRestrictions = new long[totalRestrictions];
                        for(int i=0;i<totalRestrictions;i++) {
                            turnRestrictions[i] = joinedIDs[i];
                        }
                    }
                    else
                        turnRestrictions = null;
                }


                edges.add(new ElocationEdge(edgeID, startNode, endNode,
                        startNodePID, endNodePID, length,
                        speedLimit, funcClass, turnRestrictions));
                noProcessed++;

                if (rowsSinceMessage++ >= dumpCount) {
                    rowsSinceMessage = 1;
                    logInfoMessage("...edges processed: " + noProcessed + "/" + superEdgeCount);
                    logFile.flush();
                }
            }
            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
        return edges;
    }
    //
    // Log an error message to the external file
    //

    /**
     * Method logErrorMessage ...
     * @param e the exception
     *
     * log the error
     */
    private static void logErrorMessage(Exception e) {
        // Writes a stamped error line with the exception's message, then always throws an Error,
        // so every catch block calling it ends the call abnormally; the stack trace itself is not
        // written to the log file.
        logMessage("ERROR: **** Exception thrown, trace file produced\n" +
                   "ERROR: **** " + e.getMessage(), true);

        throw new Error("Oracle Router partitioning failed!");
    }

    /**
     * Method logInfoMessage ...
     * @param string
     *
     * log the info
     */
    private static void logInfoMessage(String string) {
        // Each info line is preceded by a date line when a log file is open; without one only the
        // prefixed text goes to standard output.
        logMessage("INFO: " + string, true);
    }
    //
    // Generic logMessage method
    //

    /**
     * Method logMessage ...
     * @param string String
     * @param stamp if the string has stamp
     *
     * log the message, the stamp is for the date
     */
    private static void logMessage(String string, boolean stamp) {
        // Writes through the shared static logFile, which an entry point opens; the public helpers
        // (DBPartitionBlob, RecoverDBPartitionBlob, parsePartitionBlob) open none themselves, and
        // called on their own they write to standard output. Each message is flushed at once so
        // the file shows progress up to an abort. A failed write becomes an Error.
        try {
            if (logFile == null) {
                System.out.println(string);
                return;
            }
            if (stamp) {
                logFile.write(new Date().toString() + "\n");
            }

            logFile.write(string + "\n");
            logFile.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Oracle Router failed writing to log file");
        }
    }
    //
    // Method to log status of validation checks
    //

    /**
     * Method logValidation ...
     * @param string
     * @param verbose
     *
     * write the detail validation information
     */
    private static void logValidation(String string, boolean verbose) {
        // Success lines appear only in verbose mode; failures throw regardless.
        if (verbose)
            logMessage(string, false);
    }
    //
    // Generic method to read an ID as int or long
    //

    /**
     * Method readLongID ...
     * @param inputStream long stream
     * @return Long ID
     * @throws IOException
     */
    private static long readLongID(DataInputStream inputStream) throws IOException {
        // With longID false an int is read and widened to long, for blobs with 4-byte ids; neither
        // writer here produces that form.
        if (longID)
            return inputStream.readLong();
        else
            return inputStream.readInt();
    }
	//
	// Parse a partition blob into edge/node objects
	//
    /**
	 * Method parsePartitionBlob ...
	 * @param inConnection
	 * @param partitionTable partition table
	 * @param pID Partition ID
	 */
    public static void parsePartitionBlob(Connection inConnection, String partitionTable, int pID) {
        try {
            Vector nodes = new Vector();
            Vector iEdges = new Vector();
            Vector oEdges = new Vector();
            Vector bEdges = new Vector();
            Statement stmt = inConnection.createStatement();
            // Every row with this partition id is parsed in turn; with no row nothing is logged.
            ResultSet rset = stmt.executeQuery("SELECT subnetwork from " + partitionTable + " WHERE partition_id = " +
                                               pID);

            while (rset.next()) {
            	BLOB blob = (BLOB)rset.getBlob(1);
            	// Reads through a 100000-byte buffer rather than one stream call per field.
            	DataInputStream bufStr = new DataInputStream(new BufferedInputStream(blob.getBinaryStream(),100000));

                int partitionID;
                int numNodes;
                int numOutEdges;
                int numInEdges;
                int numIntEdges;
                int numOutBoundEdges;
                int numInBoundEdges;
                // Reads the layout with turn-restriction counts, as writePartition writes it.
                // IDs are read directly as longs, not through readLongID.
                partitionID = bufStr.readInt();
                numNodes = bufStr.readInt();
                long nodeID;
                long outEdges[] = null;
                long inEdges[] = null;
                float xCoord;
                float yCoord;
                boolean isHighway;
                // Runs from 1 to numNodes inclusive, so exactly numNodes records are read; a count
                // of 0 skips the loop.
                for (int i = 1; i <= numNodes; i++) {
                    nodeID = bufStr.readLong();
                    xCoord = bufStr.readFloat();
                    yCoord = bufStr.readFloat();
                    isHighway = bufStr.readBoolean();
                    bufStr.readInt(); // node partition id

                    numOutEdges = bufStr.readInt();
                    // An empty list becomes null in the node, matching how the writers turn null
                    // lists into count 0.
                    if (numOutEdges > 0) {
                        outEdges = new long[numOutEdges];
                        for (int k = 0; k < numOutEdges; k++) {
                            outEdges[k] = bufStr.readLong();
                        }
                    } else {
                        outEdges = null;
                    }

                    numInEdges = bufStr.readInt();
                    if (numInEdges > 0) {
                        inEdges = new long[numInEdges];
                        for (int k = 0; k < numInEdges; k++) {
                            inEdges[k] = bufStr.readLong();
                        }
                    } else {
                        inEdges = null;
                    }

                    nodes.add(new ElocationNode(nodeID, partitionID, xCoord, yCoord, outEdges, inEdges,isHighway));
            	}

            	logInfoMessage(nodes.size() + " Nodes are Done...");

            	numIntEdges = bufStr.readInt();
            	numOutBoundEdges = bufStr.readInt();
            	numInBoundEdges = bufStr.readInt();

            	long edgeID;
                long srcNodeID;
                long destNodeID;
                short speedLimit;
                short funcClass;
                float edgeLength;

                //
                // Read each internal edge
                //
                for (int i = 1; i <= numIntEdges; i++) {
                    edgeID = bufStr.readLong();
                    srcNodeID = bufStr.readLong();
                    destNodeID = bufStr.readLong();
                    edgeLength = bufStr.readFloat();
                    speedLimit = bufStr.readShort();
                    funcClass = bufStr.readShort();
                    // The count is read for every internal edge, so this reader expects the
                    // writePartition layout; a count of 0 gives an empty array, not null.
                    long[] turnRestrictions = new long[bufStr.readInt()];
                    for (int k = 0; k < turnRestrictions.length; k++) {
                        turnRestrictions[k] = bufStr.readLong();
                    }

                    iEdges.add(new ElocationEdge(edgeID, srcNodeID, destNodeID, partitionID, 0, edgeLength, speedLimit,
                                                 funcClass, turnRestrictions));
                }
                logInfoMessage(iEdges.size() + " Non-Boundary Edge are Done...");

                //
                // Read each outbound edge
                //
                int boundaryPID;

                for (int i = 1; i <= numOutBoundEdges; i++) {
                    edgeID = bufStr.readLong();
                    srcNodeID = bufStr.readLong();
                    destNodeID = bufStr.readLong();
                    boundaryPID = bufStr.readInt();

                    edgeLength = bufStr.readFloat();
                    speedLimit = bufStr.readShort();
                    funcClass = bufStr.readShort();

                    // The partition id stored in an outgoing record becomes the edge's end
                    // partition.
                    oEdges.add(new ElocationEdge(edgeID, srcNodeID, destNodeID, partitionID, boundaryPID, edgeLength,
                                                 speedLimit, funcClass, null));
                }
                logInfoMessage(oEdges.size() + " Boundary Edge are Done...");
                //
                // Read each inbound edge
                //
                for (int i = 1; i <= numInBoundEdges; i++) {
                    edgeID = bufStr.readLong();
                    srcNodeID = bufStr.readLong();
                    destNodeID = bufStr.readLong();
                    boundaryPID = bufStr.readInt();

                    edgeLength = bufStr.readFloat();
                    speedLimit = bufStr.readShort();
                    funcClass = bufStr.readShort();
                    long[] turnRestrictions = new long[bufStr.readInt()];
                    for (int k = 0; k < turnRestrictions.length; k++) {
                        turnRestrictions[k] = bufStr.readLong();
                    }

                    // For incoming edges the stored id becomes the start partition and this
                    // partition the end partition.
                    bEdges.add(new ElocationEdge(edgeID, srcNodeID, destNodeID, boundaryPID, partitionID, edgeLength,
                                                 speedLimit, funcClass, turnRestrictions));
                }
                logInfoMessage(bEdges.size() + " Boundary Edge are Done...");

                bufStr.close();
                logInfoMessage("Partition : " + partitionID + " has " + nodes.size() + " nodes, " +
                                   iEdges.size() + " non  boundary edges, " + oEdges.size() +
                                   " boundary Out edges, " + bEdges.size() + " boundary In edges read ...");
            }
            rset.close();
        } catch (Exception e) {
            // Failures are only printed, not passed to logErrorMessage, so this method returns
            // normally after a read error; a failed log write can still throw an Error.
            e.printStackTrace();
        }
    }    // end of parse blob

    /**
     * Method addSuperPartition add a super node partition for a select partition ID of 0 to the partition set.
     * @param inConnection database connection
     * @param partitionTable table stores subnetwork blob
     * @param nodeTable partitioned node table
     * @param edgeTable partitioned edge table
     * @param superNodeTable super node ids
     * @param superEdgeTable super edge ids
     *
     */
    public void addSuperPartition(Connection inConnection, String partitionTable,String nodeTable,
                                  String edgeTable, String superNodeTable, String superEdgeTable) {
    	int pid = 0;
    	try {
            // This local Vector shadows the static superNodes set; the four-argument loader
            // returns nodes with their own partition ids and super-edge-only adjacency lists.
            Vector superNodes = getSuperNodes( inConnection,  nodeTable,  superNodeTable,  superEdgeTable);
            Vector superEdge = getSuperEdges( inConnection,  edgeTable,  superEdgeTable);
            // Written as partition 0 with no boundary edges; writePartition does not commit, so
            // the row stays in the caller's open transaction.
            writePartition(inConnection,partitionTable,superNodes,superEdge,new Vector(),new Vector(),pid);

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }


    /**
     * Method reach is meant to determine if a target is reachable from a source; it always returns false.
     * @param inConnection database connection
     * @param partitionTable table stores subnetwork blob
     * @param edgeTable partitioned edge table
     * @param sourceID the source node ID
     * @param targetID the target node ID
     * @return false
     */
    public static boolean reach(Connection inConnection, String partitionTable,String edgeTable,long sourceID, long targetID) {
    	try {
    		String sql = "select edge_id from " +edgeTable + " where source_id = " ;


    	} catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Method partition
     * @param logFileName
     *
     * Entry point; invoked from Oracle JVM to process partition blob
     */
    public static void partition_router(String logFileName) {
        GraphTimer tm = new GraphTimer();

        // Router data version
        String release = RouterVersion.getRouterVersion();

        int npartition = 0;

        try {
            // The finally block closes the file and resets logFile even when a batch ends in an
            // Error, which this catch does not intercept.
            logFile = new FileWriter(logFileName,true);

            Connection connection = DriverManager.getConnection("jdbc:default:connection:");

            Statement stmt = connection.createStatement();


            // Determine whether the node table is created?
            if(!tableExists(connection,"NODE_PART")) {
                throw new Exception("Partitioned Node Table Not Found");
            }

            // An empty node_part gives NULL, read as 0, so npartition stays 0.
            ResultSet rset = stmt.executeQuery("SELECT /*+ PARALLEL(node_part) */ MAX(p_id) FROM node_part");

            if(rset.next()){
                    npartition = rset.getInt(1);
            }

            String sql;
            // Create a table to store the router data version
            if(tableExists(connection,"SDO_ROUTER_DATA_VERSION")) {
                // The version table is emptied when present or created otherwise, then given one
                // row holding the current release string.
                sql = "TRUNCATE TABLE SDO_ROUTER_DATA_VERSION";
            }else {
                sql ="CREATE TABLE SDO_ROUTER_DATA_VERSION" +
                     "(data_version VARCHAR2(32))";
            }
            stmt.executeUpdate(sql);
            stmt.executeUpdate("INSERT INTO SDO_ROUTER_DATA_VERSION values('"+release + "')");
            logInfoMessage("Routeserver data version set to " + release);
            rset.close();
            stmt.close();
            connection.close();

            logInfoMessage("Starting generation of " + npartition + " database partition blobs");
            // With no partitions neither batches nor partition 0 are written; the version row has
            // already been inserted.
            if (npartition == 0) {
                return;
            }
            int batch_size = 60;
            // One batch more than npartition/60 rounds down to: 130 partitions give 130/60+1 = 3
            // batches covering 1-60, 61-120 and 121-130, and 120 partitions also give 3, the last
            // finding pid_start 121 above pid_end 120 and returning at once.
            int total_batches = (npartition/batch_size) + 1;
            // The first batch reads super_node_ids again, not a set an earlier call left.
            superNodes = null;
            // Each batch gets a fresh default connection, closed by the loop's update clause after
            // RecoverDBPartitionBlob returns; progress comes from the rows already in
            // new_partition, not from i.
            for (int i = 1; i <= total_batches; i++, connection.close()) {
                connection = DriverManager.getConnection("jdbc:default:connection:");

                // An existing new_partition table is continued rather than rebuilt, so ids stored
                // by an earlier run are skipped.
                RecoverDBPartitionBlob(connection,"node_part","edge_part","super_node_ids", "super_edge_ids",
                                       "new_partition",batch_size);
            }
            logInfoMessage("Completed generation of database partition blobs in " + tm.duration() + " seconds");
            tm.reset();

            // Add super partition to disk
            Connection conn2 = DriverManager.getConnection("jdbc:default:connection:");
            // Partition 0 is assembled from all super nodes and super edges across partitions,
            // each keeping its own p_id, with empty boundary lists.
            Vector superNodes = getSuperNodes(conn2, "node_part", "super_node_ids", "super_edge_ids");

            logInfoMessage("Read Super Nodes in " + tm.duration() + " seconds.");
            tm.reset();

            Vector superEdges = getSuperEdges(conn2, "edge_part", "super_edge_ids");

            logInfoMessage("Read Super Edges in " + tm.duration() + " seconds.");
            tm.reset();

            writePartition(conn2,"new_partition",superNodes,superEdges,new Vector(),new Vector(),0);

            logInfoMessage("Write partitions completed in " + tm.duration() + " seconds.");

            // Makes partition 0 permanent, since writePartition left its row uncommitted.
            conn2.commit();
            conn2.close();

        } catch (Exception e) {
            // logErrorMessage turns the exception into an Error, which reaches the caller after
            // finally closes the log.
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
            try {
                logFile.close();
                logFile = null;
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method createTruckingTable ...
     * @param inConnection
     * @param tableName the table name of user truck data
     */
    private static void createTruckingTable(Connection inConnection, String tableName) {
        try {
            if (tableExists(inConnection, tableName)) {
                dropTable(inConnection, tableName);
            }

            Statement stmt = inConnection.createStatement();
            // One row per partition holding its id, the number of edges in its blob and the blob,
            // with the same chunk and storage clause as the partition table.
            String createStmt = "CREATE TABLE " + tableName +
                                "(" +
                                "partition_id NUMBER, " +
                                "num_edges NUMBER, " +
                                "trucking_data BLOB" +
                                ") " +
                                "lob(trucking_data) store as " +
                                "(storage (initial 512K next 128K maxextents unlimited) " +
                                "chunk 32768 nocache nologging)";

            logInfoMessage("SQL String: " + createStmt);

            stmt.executeUpdate(createStmt);
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }
    }

    /**
     * Method create_trucking_user_data parition trucking user data
     * @param fileName
     *
     * Entry point; invoked from Oracle JVM to process partition blob
     */
    public static void create_trucking_user_data(String fileName) {
        try {
            // The private overload writes through logInfoMessage into this file; finally closes it
            // even when an Error escapes.
            logFile = new FileWriter(fileName,true);
            create_trucking_user_data();
        }
        catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
            try {
                logFile.close();
                logFile = null;
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
    }
    private static void create_trucking_user_data() {
        try {
            Connection connection = DriverManager.getConnection("jdbc:default:connection:");
            Statement stmt = connection.createStatement();
            String insertTruckingData;
            ResultSet rs;
            OutputStream blobStream;
            DataOutputStream os;
            BLOB blob = null;
            long edgeID;
            int edgeCount;

            // Determine whether the partitioned truck data table is created?
            if(!tableExists(connection,"ROUTER_PARTITIONED_TRUCK_DATA")) {
                throw new Exception("Partitioned Truck Data Not Found");
            }
            // COUNT(UNIQUE ...) counts distinct partition ids; fewer than two aborts with an
            // Error, so at least two partitions must have truck data.
            rs = stmt.executeQuery("SELECT COUNT(UNIQUE(partition_id)) FROM router_partitioned_truck_data");

            rs.next();

            int numpartition = rs.getInt(1);

            if (numpartition < 2)
                throw new Exception("Trucking Data Not Partitioned");

            // The data version partition_router stores must exist; it is embedded at the start of
            // partition 0's blob.
            rs = stmt.executeQuery("SELECT data_version FROM SDO_ROUTER_DATA_VERSION");
            if (!rs.next())
                    throw new Exception("Router Data Version Not Found");

            String dataVersion = rs.getString(1);
            // Sized by the distinct count and filled from the ordered distinct ids; the loop
            // relies on both queries seeing the same ids.
            int[]partitionIDs = new int[numpartition];
            rs = stmt.executeQuery("SELECT UNIQUE(partition_id) FROM router_partitioned_truck_data ORDER BY partition_id");
            for (int i = 0; i < numpartition; i++) {
                rs.next();
                partitionIDs[i] = rs.getInt(1);
            }

            rs.close();
            logInfoMessage("Generationg trucking user data for " + partitionIDs.length + " partitions, data version(" +
                               dataVersion + ")");

            // Recreate the trucking user data table
            if(tableExists(connection,"NEW_TRUCKING_USER_DATA")) {
                // Existing truck blobs are discarded before the table is rebuilt.
                dropTable(connection,"NEW_TRUCKING_USER_DATA");
            }
            createTruckingTable(connection,"NEW_TRUCKING_USER_DATA");
            insertTruckingData = "INSERT INTO NEW_TRUCKING_USER_DATA" +
            		"(PARTITION_ID, NUM_EDGES, TRUCKING_DATA) " +
                    "VALUES (?,?,EMPTY_BLOB())";
            String selectTruckingLob = "SELECT TRUCKING_DATA FROM NEW_TRUCKING_USER_DATA " +
                    		"WHERE PARTITION_ID = ? FOR UPDATE";
            PreparedStatement pStmt;


            for (int currentPartition = 0; currentPartition < numpartition; currentPartition++) {
                int pid = partitionIDs[currentPartition];
                // Each id comes from the truck data table itself, so the loader finds at least one
                // row for it.
                Vector truckEdges = getPartitionedTruckingEdges(connection,pid);
                edgeCount = truckEdges.size();

                // Insert a new row with pid and blank
                pStmt = connection.prepareStatement(insertTruckingData);
                // Same insert, lock and stream sequence as the partition blobs, except that the
                // edge count goes in with the insert.
                pStmt.setInt(1, pid);
                pStmt.setInt(2, edgeCount);
                pStmt.executeUpdate();
                pStmt.close();

                // Begin Update
                pStmt = connection.prepareStatement(selectTruckingLob);
                pStmt.setInt( 1, pid);
                rs = pStmt.executeQuery();
                rs.next();
                blob = (BLOB) rs.getBlob(1);
                pStmt.close();

                blobStream = blob.getBinaryOutputStream();
                os = new DataOutputStream(blobStream);

                // Add data version for partition 0
                if (pid == 0) {
                    // Partition 0's blob starts with the version's character count and then its
                    // characters as 2-byte UTF-16 units: a 5-character version adds 4+10 = 14
                    // bytes before the partition id.
                    os.writeInt(dataVersion.length());
                    os.writeChars(dataVersion);
                }

                // Partition ID
                os.writeInt(pid);

                // Edge count
                os.writeInt(edgeCount);

                // Per edge: 8-byte id, int restriction count, then per restriction two ints and a
                // float, 12 bytes; an edge with 2 restrictions takes 8+4+24 = 36 bytes.
                for (int i = 0; i < edgeCount; i++) {
                    ElocationTruckData  truckData = (ElocationTruckData)truckEdges.elementAt(i);
                    int count = truckData.getRestrictionCount();
                    edgeID = truckData.getEdgeID();

                    // Edge ID
                    os.writeLong(edgeID);

                    // Restriction count on edge
                    os.writeInt(count);

                    for (int j = 0; j < count; j++) {
                        os.writeInt(truckData.getMainType(j));
                        os.writeInt(truckData.getSubType(j));
                        os.writeFloat(truckData.getValue(j));
                    }
                  }

                rs.close();
                blobStream.close();
                os.close();
                }

                stmt.close();
            }catch (Exception e) {
                logErrorMessage(e);
                e.printStackTrace();
            }
    }
	//
	// Retrieve truck data for a partitions segments
	//

    /**
     * Method getPartitionedTruckingEdges ...
     * @param inConnection
     * @param pid
     * @return a Vector of truck data, one entry per edge
     */
    private static Vector getPartitionedTruckingEdges(Connection inConnection, int pid) {

		Vector truckEdges = new Vector();
		long edgeID;
		long currentEdgeID;

        try {
            Statement stmt = inConnection.createStatement();

            // Ordering by edge_id puts all restriction rows of one edge next to each other, which
            // the grouping loop depends on.
            String truckDataQuery = "SELECT edge_id, maintype, subtype, value " +
                            "FROM router_partitioned_truck_data " +
                            "where partition_id=" + pid + " " +
                            "ORDER BY edge_id";
            ResultSet res = stmt.executeQuery(truckDataQuery);

            // The first row is read without a check; a partition with no rows makes getLong throw,
            // which ends in an Error through the catch.
            res.next();

            currentEdgeID = res.getLong(1);

            ElocationTruckData truckData = new ElocationTruckData(res.getLong(1));
            truckData.addRestriction(res.getInt(2), res.getInt(3), res.getFloat(4));

            // A new entry starts whenever the edge id changes, after the previous one is added:
            // rows for edges 10, 10, 12 give two entries, edge 10 with two restrictions and edge
            // 12 with one.
            while (res.next()) {
                edgeID = res.getLong(1);
                if (edgeID != currentEdgeID) {
                    truckEdges.add(truckData);
                    truckData = new ElocationTruckData(edgeID);
                    currentEdgeID = edgeID;

                }
                truckData.addRestriction(res.getInt(2), res.getInt(3), res.getFloat(4));
            }

            // The last group is added after the loop, since no id change follows it.
            truckEdges.add(truckData);

            res.close();
            stmt.close();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }

        return truckEdges;
    }
}    // end of Class
