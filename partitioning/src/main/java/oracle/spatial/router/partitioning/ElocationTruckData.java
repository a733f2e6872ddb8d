package oracle.spatial.router.partitioning;

import java.util.Vector;

/**
 * ElocationTruckData holds the truck restrictions of one edge, in the order they were added: each a
 * main type, a sub type and a value.
 */
public class ElocationTruckData {
    private long edgeID;
    private Vector restrictions = new Vector();

    public ElocationTruckData(long edgeID) {
        this.edgeID = edgeID;
    }

    public void addRestriction(int mainType, int subType, float value) {
        restrictions.add(new Object[] {new Integer(mainType), new Integer(subType), new Float(value)});
    }

    public long getEdgeID() {
        return edgeID;
    }

    public int getRestrictionCount() {
        return restrictions.size();
    }

    public int getMainType(int i) {
        return ((Integer)((Object[])restrictions.elementAt(i))[0]).intValue();
    }

    public int getSubType(int i) {
        return ((Integer)((Object[])restrictions.elementAt(i))[1]).intValue();
    }

    public float getValue(int i) {
        return ((Float)((Object[])restrictions.elementAt(i))[2]).floatValue();
    }
}
