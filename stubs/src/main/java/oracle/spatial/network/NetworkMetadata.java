package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the vendor's network metadata: a network's row of the engine stand-in's registry
 * MDSYS.NETWORK_METADATA (stubs/database/network.sql), naming its tables.
 */
public class NetworkMetadata
{
  private final String name;
  private final String[] tables;

  private NetworkMetadata(String name, String[] tables)
  {
    this.name = name;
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
      return new NetworkMetadata(name, tables);
    } finally
    {
      ps.close();
    }
  }

  public String getName()
  {
    return name;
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

  /** The table of stored components (node, link level, component), or null. */
  public String getComponentTableName()
  {
    return tables[5];
  }
}
