package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the vendor's network metadata: a network's row of the engine stand-in's registry
 * MDSYS.NETWORK_METADATA (stubs/database/network.sql), naming its tables.
 */
public class NetworkMetadata
{
  private final String[] tables;
  /** Largest id and number of rows of the node, link and path tables (0 and 0 without one). */
  private final long[][] statistics = new long[3][2];
  /** Whether the node table has a PARTITION_ID column. */
  private boolean partitioned;
  /** Partitions (distinct PARTITION_ID of the node table, else 1) and highest link level. */
  private int partitions = 1, linkLevels;

  private NetworkMetadata(String[] tables)
  {
    this.tables = tables;
  }

  /** The registered network of that name, or null. */
  public static NetworkMetadata read(Connection conn, String name) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("SELECT NODE_TABLE_NAME, LINK_TABLE_NAME,"
      + " PATH_TABLE_NAME, PATH_LINK_TABLE_NAME, SUBPATH_TABLE_NAME, COMPONENT_TABLE_NAME"
      + " FROM MDSYS.NETWORK_METADATA WHERE UPPER(NETWORK) = UPPER(?)");
    try
    {
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return null;
      String[] tables = new String[6];
      for (int i = 0; i < tables.length; i++)
        tables[i] = rs.getString(i + 1);
      NetworkMetadata metadata = new NetworkMetadata(tables);
      String[] ids = { "NODE_ID", "LINK_ID", "PATH_ID" };
      for (int i = 0; i < ids.length; i++)
      {
        if (tables[i] == null)
          continue;
        Statement st = conn.createStatement();
        ResultSet counts =
          st.executeQuery("SELECT MAX(" + ids[i] + "), COUNT(*) FROM " + tables[i]);
        counts.next();
        metadata.statistics[i][0] = counts.getLong(1);
        metadata.statistics[i][1] = counts.getLong(2);
        st.close();
      }
      Statement st = conn.createStatement();
      ResultSet nodes = st.executeQuery("SELECT * FROM " + tables[0] + " WHERE 1 = 0");
      for (int i = 1; i <= nodes.getMetaData().getColumnCount(); i++)
        metadata.partitioned |=
          "PARTITION_ID".equalsIgnoreCase(nodes.getMetaData().getColumnName(i));
      if (metadata.partitioned)
        metadata.partitions = count(st, "COUNT(DISTINCT PARTITION_ID)", tables[0]);
      metadata.linkLevels = count(st, "COALESCE(MAX(LINK_LEVEL), 1)", tables[1]);
      st.close();
      return metadata;
    } finally
    {
      ps.close();
    }
  }

  public String getNodeTableName()
  {
    return tables[0];
  }

  public String getLinkTableName()
  {
    return tables[1];
  }

  public String getPathTableName()
  {
    return tables[2];
  }

  public String getPathLinkTableName()
  {
    return tables[3];
  }

  public String getSubPathTableName()
  {
    return tables[4];
  }

  public long getMaxNodeID()
  {
    return statistics[0][0];
  }

  public long getMaxLinkID()
  {
    return statistics[1][0];
  }

  public long getMaxPathID()
  {
    return statistics[2][0];
  }

  public long getNoOfNodes()
  {
    return statistics[0][1];
  }

  public long getNoOfLinks()
  {
    return statistics[1][1];
  }

  public long getNoOfPaths()
  {
    return statistics[2][1];
  }

  private static int count(Statement st, String value, String table) throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT " + value + " FROM " + table);
    rs.next();
    return rs.getInt(1);
  }

  public boolean isPartitioned()
  {
    return partitioned;
  }

  public int getNoOfPartitions()
  {
    return partitions;
  }

  /** The highest link level. */
  public int getNoOfHierarchyLevels()
  {
    return linkLevels;
  }

  /** The table of stored components (node, link level, component), or null. */
  public String getComponentTableName()
  {
    return tables[5];
  }
}
