/*
 * readUserData fetches one partition's BLOB by id and hands its stream to read. read walks the
 * node records and then the link records, and with() attaches each parsed value as category 0.
 * Because the partition is marked as loaded once done, a second call for the same partition
 * returns at once.
 */
package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;

/**
 * Reads the router's user data of category 0 from the partition BLOBs the partitioning writes:
 * each node's X and Y, and each link's function class, speed limit and prohibited turns as
 * RouterLinkUserData. A link gets its data where its turns are listed: with the internal links of
 * its partition or the incoming boundary links of its end node's partition. Partition 0 repeats
 * the highway links with only their turns onto highways, so it gives node positions alone.
 */
public class RouterPartitionUserDataIO extends LODUserDataIOSDO
{
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;

    /**
     * Concatenated into the query text, not bound as a parameter.
     */
    private String partitionTableName;

    public RouterPartitionUserDataIO(Connection conn, String partitionTableName)
    {
        setConnection(conn);
        setCategoryId(USER_DATA_CATEGORY_DEFAULT);
        this.partitionTableName = partitionTableName;
    }

    public void readUserData(LogicalPartition partition) throws LODNetworkException
    {
        // The flag is set only after a successful read, so a failed read leaves the partition
        // unmarked and a later call tries again.
        if (partition.isUserDataCategoryLoaded(USER_DATA_CATEGORY_DEFAULT))
            return;
        try
        {
            PreparedStatement ps = conn.prepareStatement(
                "SELECT subnetwork FROM " + partitionTableName + " WHERE partition_id = ?");
            ps.setInt(1, partition.getPartitionId());
            ResultSet rs = ps.executeQuery();
            // When no row matches, nothing is read, but the partition is still marked as loaded.
            if (rs.next())
                read(new DataInputStream(new BufferedInputStream(rs.getBlob(1).getBinaryStream())),
                    partition);
            ps.close();
        }
        catch (Exception e)
        {
            // SQL and stream errors alike surface as LODNetworkException.
            throw new LODNetworkException(e);
        }
        partition.addUserDataCategory(USER_DATA_CATEGORY_DEFAULT);
    }

    private static void read(DataInputStream in, LogicalPartition partition) throws IOException
    {
        // When this is 0, link records are still read through, to stay in step with the stream,
        // but no link gets data.
        boolean links = in.readInt() != 0;
        for (int n = in.readInt(); n > 0; n--)
        {
            // Every field of a record is read even when the node is not in the partition, since
            // the next record starts right after it.
            LogicalNetNode node = partition.getNode(in.readLong());
            UserData position = new Position(in.readFloat(), in.readFloat());
            in.readBoolean();
            in.readInt();
            // Each skipped array is an int count followed by that many 8-byte values: a count of 3
            // skips 24 bytes.
            in.readFully(new byte[8 * in.readInt()]);
            in.readFully(new byte[8 * in.readInt()]);
            if (node != null)
                node.setCategorizedUserData(with(node.getCategorizedUserData(), position));
        }
        // Link records follow in this order: internal, then outgoing boundary, then incoming
        // boundary.
        int internal = in.readInt();
        int outgoing = in.readInt();
        int incoming = in.readInt();
        for (int n = 0; n < internal + outgoing + incoming; n++)
        {
            LogicalNetLink link = partition.getLink(in.readLong());
            in.readLong();
            in.readLong();
            // Boundary links, those with an index at or past internal, carry one more int.
            if (n >= internal)
                in.readInt();
            in.readFloat();
            short speed = in.readShort();
            short functionClass = in.readShort();
            // Outgoing boundary links have no turn list, so their record ends here. With
            // internal=2, outgoing=1 and incoming=1, n=2 is skipped and n=3 reads turns.
            if (n >= internal && n < internal + outgoing)
                continue;
            long[] turns = new long[in.readInt()];
            for (int k = 0; k < turns.length; k++)
                turns[k] = in.readLong();
            // Speed and function class are read for every link but kept only for links that also
            // have a turn list.
            if (links && link != null)
                link.setCategorizedUserData(with(link.getCategorizedUserData(),
                    new RouterLinkUserData(speed, functionClass, turns)));
        }
    }

    /**
     * A link or node with no data gets a new holder with this one category; otherwise category 0
     * is replaced in place and the same holder is returned.
     */
    private static CategorizedUserData with(CategorizedUserData userData, UserData data)
    {
        if (userData == null)
            return new CategorizedUserDataImpl(new UserData[] { data });
        userData.setUserData(USER_DATA_CATEGORY_DEFAULT, data);
        return userData;
    }

    /**
     * A node's X at index 0 and Y at index 1, as Double.
     */
    private static class Position implements UserData
    {
        /**
         * The floats read from the stream are widened to double. get boxes them as Double; set
         * expects a Double and ignores indexes 2 and up.
         */
        private double[] xy;

        private Position(double x, double y)
        {
            xy = new double[] { x, y };
        }

        public Object get(int index)
        {
            return index < 2 ? (Object) xy[index] : null;
        }

        public void set(int index, Object value)
        {
            if (index < 2)
                xy[index] = (Double) value;
        }

        public int getNumberOfUserData()
        {
            return 2;
        }
    }
}
