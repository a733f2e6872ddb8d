/*
 * Holds one routing node's fields, set once by the constructor and read only through getters. The
 * two edge arrays are stored and returned as given, with no copy, so the caller and the node share
 * them.
 */
package oracle.spatial.router.partitioning;

/**
 * ElocationNode is one node of a partition: its position, partition, adjacent edges and whether
 * it belongs to the highway (super) network.
 */
public class ElocationNode {
    private long nodeID;
    /**
     * Partition this node is assigned to.
     */
    private int partitionID;
    private float x;
    private float y;
    /**
     * IDs of the edges leaving this node; the incoming ones are in inEdges.
     */
    private long[] outEdges;
    private long[] inEdges;
    /**
     * True when the node belongs to the highway network.
     */
    private boolean highwayNode;

    public ElocationNode(long nodeID, int partitionID, float x, float y, long[] outEdges, long[] inEdges,
                         boolean highwayNode) {
        this.nodeID = nodeID;
        this.partitionID = partitionID;
        this.x = x;
        this.y = y;
        this.outEdges = outEdges;
        this.inEdges = inEdges;
        this.highwayNode = highwayNode;
    }

    public long getNodeID() {
        return nodeID;
    }

    public int getPartitionID() {
        return partitionID;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long[] getOutEdges() {
        return outEdges;
    }

    public long[] getInEdges() {
        return inEdges;
    }

    public boolean isHighwayNode() {
        return highwayNode;
    }
}
