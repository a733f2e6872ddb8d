package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.spatial.network.NetworkMetadata;

/**
 * Stand-in for the vendor network engine's entry point: the networks of the engine's registry
 * (MDSYS.NETWORK_METADATA), loaded once per connection, their analysts, and the network
 * constraints stored by name (MDSYS.NETWORK_CONSTRAINTS).
 */
public class LODNetworkManager
{
  private static final Map<Connection, Map<String, NetworkIO>> cache =
    new WeakHashMap<Connection, Map<String, NetworkIO>>();

  /**
   * The network's reader and writer on the connection, kept by network and global name; the
   * metadata given, or when null the registry's, names its tables.
   */
  public static synchronized NetworkIO getCachedNetworkIO(Connection conn, String networkName,
    String globalNetworkName, NetworkMetadata metadata) throws LODNetworkException
  {
    Map<String, NetworkIO> networks = cache.computeIfAbsent(conn, c -> new HashMap<>());
    String key = networkName + "/" + (globalNetworkName == null ? networkName : globalNetworkName);
    NetworkIO io = networks.get(key);
    if (io == null)
    {
      try
      {
        if (metadata == null)
          metadata = NetworkMetadata.read(conn, networkName);
        if (metadata == null)
          throw new LODNetworkException("No network " + networkName);
        io = new NetworkIO(conn, metadata);
      } catch (java.sql.SQLException e)
      {
        throw new LODNetworkException(e);
      }
      networks.put(key, io);
    }
    return io;
  }

  public static NetworkAnalyst getNetworkAnalyst(NetworkIO io)
  {
    return new NetworkAnalyst(io);
  }

  /** The registered network's metadata, or null. */
  public static NetworkMetadata getNetworkMetadata(Connection conn, String networkName,
    String globalNetworkName) throws LODNetworkException
  {
    try
    {
      return NetworkMetadata.read(conn, networkName);
    } catch (java.sql.SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }

  /** A new instance of the constraint class stored under the name. */
  public static LODNetworkConstraint readNetworkConstraint(Connection conn, String name)
    throws LODNetworkException
  {
    try
    {
      PreparedStatement ps = conn.prepareStatement("SELECT CLASS_NAME FROM"
        + " MDSYS.NETWORK_CONSTRAINTS WHERE UPPER(CONSTRAINT_NAME) = UPPER(?)");
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      String className = rs.next() ? rs.getString(1) : null;
      ps.close();
      if (className == null)
        throw new LODNetworkException("No network constraint " + name);
      return (LODNetworkConstraint) Class.forName(className, true,
        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | java.sql.SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }
}
