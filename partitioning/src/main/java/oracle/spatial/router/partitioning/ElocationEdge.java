package oracle.spatial.router.partitioning;

/**
 * ElocationEdge is one directed edge of a partition: its end nodes and their partitions, its
 * length, speed limit and functional class, and the edges that may not be turned into from it.
 */
public class ElocationEdge {
    private long edgeID;
    private long startNodeID;
    private long endNodeID;
    private int startNodePID;
    private int endNodePID;
    private float length;
    private short speedLimit;
    private short funcClass;
    private long[] turnRestrictions;

    public ElocationEdge(long edgeID, long startNodeID, long endNodeID, int startNodePID, int endNodePID,
                         float length, short speedLimit, short funcClass, long[] turnRestrictions) {
        this.edgeID = edgeID;
        this.startNodeID = startNodeID;
        this.endNodeID = endNodeID;
        this.startNodePID = startNodePID;
        this.endNodePID = endNodePID;
        this.length = length;
        this.speedLimit = speedLimit;
        this.funcClass = funcClass;
        this.turnRestrictions = turnRestrictions;
    }

    public long getEdgeID() {
        return edgeID;
    }

    public long getStartNodeID() {
        return startNodeID;
    }

    public long getEndNodeID() {
        return endNodeID;
    }

    public int getStartNodePID() {
        return startNodePID;
    }

    public int getEndNodePID() {
        return endNodePID;
    }

    public float getLength() {
        return length;
    }

    public short getSpeedLimit() {
        return speedLimit;
    }

    public short getFuncClass() {
        return funcClass;
    }

    public long[] getTurnRestrictions() {
        return turnRestrictions;
    }
}
