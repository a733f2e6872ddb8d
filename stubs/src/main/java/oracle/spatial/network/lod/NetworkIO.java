/*
 * Reads the whole network once, in the constructor, into in-memory maps from the node and link
 * tables, and answers every later node and link read from these maps. The vendor's load-on-demand
 * reader instead loads partitions from the database as they are needed. So this stub never sees
 * changes made to the node or link tables after it is built, and reads of nodes and links never go
 * back to the connection.
 */
package oracle.spatial.network.lod;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;

/**
 * Stand-in for the vendor network engine's reader and writer of a network: it loads the nodes
 * and links of the network's tables (see NetworkMetadata) once, answers reads from them, and
 * writes paths and sub-paths to the network's path tables on its connection. A node table with a
 * PARTITION_ID column splits the network into partitions (see LogicalPartition); the user data
 * categories a search or read asks for are read partition by partition by the readers set for
 * them.
 */
public class NetworkIO
{
  private final Connection conn;
  private final NetworkMetadata metadata;
  private final Map<Long, LogicalNode> nodes = new HashMap<Long, LogicalNode>();
  private final Map<Long, double[]> points = new HashMap<Long, double[]>();
  private final Map<Long, LogicalLink> links = new HashMap<Long, LogicalLink>();
  private final Map<Long, double[]> lines = new HashMap<Long, double[]>();
  /** Per node, the links that leave it and those that enter it (both for a bidirected one). */
  private final Map<Long, List<LogicalLink>> out = new HashMap<Long, List<LogicalLink>>();
  private final Map<Long, List<LogicalLink>> in = new HashMap<Long, List<LogicalLink>>();
  private final Map<Integer, LogicalPartition> partitions =
    new TreeMap<Integer, LogicalPartition>();
  private final Map<Integer, LODUserDataIO> userDataIOs = new HashMap<Integer, LODUserDataIO>();

  NetworkIO(Connection conn, NetworkMetadata metadata) throws SQLException
  {
    this.conn = conn;
    this.metadata = metadata;
    Statement st = conn.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT * FROM " + metadata.getNodeTableName());
      Map<Long, Integer> nodePartitions = new HashMap<Long, Integer>();
      boolean partitioned = metadata.isPartitioned();
      while (rs.next())
      {
        long id = rs.getLong("NODE_ID");
        LogicalNetNode node = new LogicalNetNode(id, rs.getDouble("COST"),
          !"N".equals(rs.getString("ACTIVE")));
        nodes.put(id, node);
        points.put(id, new double[] { rs.getDouble("X"), rs.getDouble("Y") });
        nodePartitions.put(id, partitioned ? rs.getInt("PARTITION_ID") : 0);
        partition(nodePartitions.get(id)).nodes.put(id, node);
      }
      rs = st.executeQuery("SELECT LINK_ID, START_NODE_ID, END_NODE_ID, COST, LINK_LEVEL,"
        + " ACTIVE, BIDIRECTED, ORDINATES FROM " + metadata.getLinkTableName());
      while (rs.next())
      {
        LogicalNetLink link = new LogicalNetLink(rs.getLong(1), rs.getLong(2), rs.getLong(3),
          rs.getDouble(4), rs.getInt(5), !"N".equals(rs.getString(6)),
          "Y".equals(rs.getString(7)));
        links.put(link.getId(), link);
        Array ordinates = rs.getArray(8);
        lines.put(link.getId(), ordinates == null ? null : doubles((Object[]) ordinates.getArray()));
        adjacent(out, link.getStartNodeId()).add(link);
        adjacent(in, link.getEndNodeId()).add(link);
        if (link.isBidirected())
        {
          adjacent(out, link.getEndNodeId()).add(link);
          adjacent(in, link.getStartNodeId()).add(link);
        }
        for (long end : new long[] { link.getStartNodeId(), link.getEndNodeId() })
        {
          partition(nodePartitions.getOrDefault(end, 0)).links.put(link.getId(), link);
          if (link.getLevel() > 1)
          {
            partition(0).links.put(link.getId(), link);
            partition(0).nodes.put(end, (LogicalNetNode) nodes.get(end));
          }
        }
      }
      for (LogicalNode node : nodes.values())
      {
        ((LogicalNetNode) node).outLinks = links(node.getId(), true);
        ((LogicalNetNode) node).maxLinkLevel = maxLinkLevel(node.getId());
      }
    } finally
    {
      st.close();
    }
  }

  private LogicalPartition partition(int id)
  {
    return partitions.computeIfAbsent(id, k -> new LogicalPartition(id));
  }

  /** Sets the reader of the user data category. */
  public void setUserDataIO(int category, LODUserDataIO reader)
  {
    userDataIOs.put(category, reader);
  }

  /** Has the readers of the categories (null: none) read each partition not yet read. */
  void readUserData(int[] categories) throws LODNetworkException
  {
    if (categories == null)
      return;
    for (int category : categories)
    {
      LODUserDataIO reader = userDataIOs.get(category);
      if (reader != null)
        for (LogicalPartition partition : partitions.values())
          if (!partition.isUserDataCategoryLoaded(category))
            reader.readUserData(partition);
    }
  }

  private static List<LogicalLink> adjacent(Map<Long, List<LogicalLink>> map, long node)
  {
    return map.computeIfAbsent(node, k -> new ArrayList<LogicalLink>());
  }

  private static double[] doubles(Object[] values)
  {
    double[] d = new double[values.length];
    for (int i = 0; i < d.length; i++)
      d[i] = ((Number) values[i]).doubleValue();
    return d;
  }

  LogicalNode node(long id)
  {
    return nodes.get(id);
  }

  LogicalLink link(long id)
  {
    return links.get(id);
  }

  Iterable<LogicalNode> nodes()
  {
    return nodes.values();
  }

  Iterable<LogicalLink> links()
  {
    return links.values();
  }

  /** The links a search may take from the node: leaving it forward, entering it backward. */
  List<LogicalLink> links(long node, boolean forward)
  {
    List<LogicalLink> list = (forward ? out : in).get(node);
    return list == null ? new ArrayList<LogicalLink>() : list;
  }

  /** The highest level of the node's links (1 for a node without links). */
  private int maxLinkLevel(long node)
  {
    int level = 1;
    for (LogicalLink link : links(node, true))
      level = Math.max(level, link.getLevel());
    for (LogicalLink link : links(node, false))
      level = Math.max(level, link.getLevel());
    return level;
  }

  /**
   * The userDataCategories argument is ignored here, unlike the vendor reader, where the
   * categories name the user data to load with the link. This call reads no user data; only
   * readUserData hands partitions to the category readers.
   */
  public LogicalLink readLogicalLink(long linkId, int[] userDataCategories)
  {
    return links.get(linkId);
  }

  /**
   * The categories are ignored here as in readLogicalLink. The geometry is built from the stored
   * ordinates, or from a straight segment between the end nodes when the link has none.
   */
  public LogicalLink readSpatialLink(long linkId, int[] userDataCategories)
  {
    LogicalLink link = links.get(linkId);
    return link == null ? null
      : new SpatialLink(link, new JGeometry(JGeometry.GTYPE_CURVE, line(link, true)));
  }

  /**
   * The userDataCategories argument is ignored, unlike the vendor reader, which loads the named
   * user data with the node.
   */
  public LogicalNode readLogicalNode(long nodeId, int[] userDataCategories)
  {
    return nodes.get(nodeId);
  }

  /**
   * The categories are ignored here as well. The point comes from the X and Y columns read when
   * the stub was built.
   */
  public LogicalNode readSpatialNode(long nodeId, int[] userDataCategories)
  {
    LogicalNode node = nodes.get(nodeId);
    return node == null ? null
      : new SpatialNode(node, new JGeometry(JGeometry.GTYPE_POINT, points.get(nodeId)));
  }

  /** The link's line from its start node (forward) or from its end node. */
  private double[] line(LogicalLink link, boolean forward)
  {
    double[] line = lines.get(link.getId());
    if (line == null)
    {
      double[] a = points.get(link.getStartNodeId()), b = points.get(link.getEndNodeId());
      line = new double[] { a[0], a[1], b[0], b[1] };
    }
    if (forward)
      return line;
    double[] reversed = new double[line.length];
    for (int i = 0; i < line.length; i += 2)
    {
      reversed[line.length - 2 - i] = line[i];
      reversed[line.length - 1 - i] = line[i + 1];
    }
    return reversed;
  }

  /** The path's line, each link cut to the fractions given for it (from 0 to 1 when whole). */
  private double[] line(LogicalPath path, int first, double from, int last, double to)
  {
    LogicalLink[] pathLinks = path.links();
    long[] nodeIds = path.getNodeIds();
    List<Double> ordinates = new ArrayList<Double>();
    for (int i = first; i <= last; i++)
    {
      double[] part = cut(line(pathLinks[i], nodeIds[i] == pathLinks[i].getStartNodeId()),
        i == first ? from : 0, i == last ? to : 1);
      for (int k = ordinates.isEmpty() ? 0 : 2; k < part.length; k++)
        ordinates.add(part[k]);
    }
    if (ordinates.isEmpty())
      for (double d : points.get(nodeIds[0]))
        ordinates.add(d);
    double[] line = new double[ordinates.size()];
    for (int i = 0; i < line.length; i++)
      line[i] = ordinates.get(i);
    return line;
  }

  /** The part of a line between two fractions of its length. */
  private static double[] cut(double[] line, double from, double to)
  {
    double length = 0;
    for (int i = 2; i < line.length; i += 2)
      length += Math.hypot(line[i] - line[i - 2], line[i + 1] - line[i - 1]);
    List<Double> part = new ArrayList<Double>();
    double at = 0;
    for (int i = 2; i < line.length; i += 2)
    {
      double step = Math.hypot(line[i] - line[i - 2], line[i + 1] - line[i - 1]);
      double a = Math.max(from * length, at), b = Math.min(to * length, at + step);
      if (a <= b && (part.isEmpty() || b > a))
      {
        for (double d : new double[] { a, b })
        {
          double f = step == 0 ? 0 : (d - at) / step;
          double x = line[i - 2] + f * (line[i] - line[i - 2]);
          double y = line[i - 1] + f * (line[i + 1] - line[i - 1]);
          int n = part.size();
          if (n == 0 || part.get(n - 2) != x || part.get(n - 1) != y)
          {
            part.add(x);
            part.add(y);
          }
        }
      }
      at += step;
    }
    double[] result = new double[part.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = part.get(i);
    return result;
  }

  /** The path stored under that id (see writePath), or null. */
  public LogicalPath readLogicalPath(long pathId) throws LODNetworkException
  {
    List<LogicalLink> pathLinks = new ArrayList<LogicalLink>();
    List<Long> nodeIds = new ArrayList<Long>();
    try
    {
      PreparedStatement ps = conn.prepareStatement("SELECT P.START_NODE_ID, L.LINK_ID FROM "
        + metadata.getPathTableName() + " P JOIN " + metadata.getPathLinkTableName()
        + " L ON L.PATH_ID = P.PATH_ID WHERE P.PATH_ID = ? ORDER BY L.SEQ_NO");
      ps.setLong(1, pathId);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        if (nodeIds.isEmpty())
          nodeIds.add(rs.getLong(1));
        LogicalLink link = links.get(rs.getLong(2));
        pathLinks.add(link);
        nodeIds.add(NetworkAnalyst.otherEnd(link, nodeIds.get(nodeIds.size() - 1)));
      }
      ps.close();
    } catch (SQLException e)
    {
      throw new LODNetworkException(e);
    }
    return nodeIds.isEmpty() ? null : new LogicalPath(pathLinks, nodeIds);
  }

  /** The stored path with its line, or null. */
  public LogicalPath readSpatialPath(long pathId) throws LODNetworkException
  {
    LogicalPath path = readLogicalPath(pathId);
    return path == null ? null : spatial(path);
  }

  private SpatialPath spatial(LogicalPath path)
  {
    return new SpatialPath(path,
      new JGeometry(JGeometry.GTYPE_CURVE, line(path, 0, 0, path.links().length - 1, 1)));
  }

  /** The sub-path with its line, its reference path a SpatialPath. */
  public LogicalSubPath readSpatialSubPath(LogicalSubPath subPath)
  {
    LogicalPath path = subPath.getReferencePath();
    return new SpatialSubPath(subPath, spatial(path), new JGeometry(JGeometry.GTYPE_CURVE,
      line(path, subPath.getStartLinkIndex(), subPath.getStartPercentage(),
        subPath.getEndLinkIndex(), subPath.getEndPercentage())));
  }

  /**
   * The userDataCategories argument of both heavy-path reads is ignored, unlike the vendor reader.
   * Each path's links and nodes come from the in-memory maps, with spatial ones built per element
   * and their categories passed as null.
   */
  public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths,
    int[] userDataCategories)
  {
    return heavyPaths(paths, false);
  }

  public LogicalHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths,
    int[] userDataCategories)
  {
    return heavyPaths(paths, true);
  }

  private LogicalHeavyPath[] heavyPaths(LogicalPath[] paths, boolean spatial)
  {
    LogicalHeavyPath[] heavy = new LogicalHeavyPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      long[] linkIds = paths[i].getLinkIds(), nodeIds = paths[i].getNodeIds();
      LogicalLink[] pathLinks = new LogicalLink[linkIds.length];
      for (int k = 0; k < linkIds.length; k++)
        pathLinks[k] = spatial ? readSpatialLink(linkIds[k], null) : links.get(linkIds[k]);
      LogicalNode[] pathNodes = new LogicalNode[nodeIds.length];
      for (int k = 0; k < nodeIds.length; k++)
        pathNodes[k] = spatial ? readSpatialNode(nodeIds[k], null) : nodes.get(nodeIds[k]);
      heavy[i] = new LogicalHeavyPath(pathLinks, pathNodes);
    }
    return heavy;
  }

  /** The number of connected components stored for the link level, or -1 when none is. */
  public int readNumberOfConnectedComponents(int linkLevel) throws SQLException
  {
    String table = metadata.getComponentTableName();
    if (table == null)
      return -1;
    PreparedStatement ps = conn.prepareStatement(
      "SELECT COUNT(DISTINCT COMPONENT_ID) FROM " + table + " WHERE LINK_LEVEL = ?");
    try
    {
      ps.setInt(1, linkLevel);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1) == 0 ? -1 : rs.getInt(1);
    } finally
    {
      ps.close();
    }
  }

  public long writePath(LogicalPath path, String name, String type)
    throws LODNetworkException
  {
    return writePath(path, nextId(metadata.getPathTableName(), "PATH_ID"), name, type);
  }

  public long writePath(LogicalPath path, long pathId, String name, String type)
    throws LODNetworkException
  {
    long[] nodeIds = path.getNodeIds(), linkIds = path.getLinkIds();
    update("INSERT INTO " + metadata.getPathTableName() + " (PATH_ID, PATH_NAME, PATH_TYPE,"
      + " START_NODE_ID, END_NODE_ID, COST, SIMPLE) VALUES (?, ?, ?, ?, ?, ?, ?)", pathId, name,
      type, nodeIds[0], nodeIds[nodeIds.length - 1], path.getCosts()[0],
      path.isSimple() ? "Y" : "N");
    for (int i = 0; i < linkIds.length; i++)
      update("INSERT INTO " + metadata.getPathLinkTableName()
        + " (PATH_ID, LINK_ID, SEQ_NO) VALUES (?, ?, ?)", pathId, linkIds[i], i + 1);
    return pathId;
  }

  public long writeSubPath(LogicalSubPath subPath, long pathId, String name, String type)
    throws LODNetworkException
  {
    return writeSubPath(subPath, nextId(metadata.getSubPathTableName(), "SUBPATH_ID"), pathId,
      name, type);
  }

  public long writeSubPath(LogicalSubPath subPath, long subPathId, long pathId, String name,
    String type) throws LODNetworkException
  {
    update("INSERT INTO " + metadata.getSubPathTableName() + " (SUBPATH_ID, SUBPATH_NAME,"
      + " SUBPATH_TYPE, REFERENCE_PATH_ID, START_LINK_INDEX, START_PERCENTAGE, END_LINK_INDEX,"
      + " END_PERCENTAGE, COST) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", subPathId, name, type, pathId,
      subPath.getStartLinkIndex(), subPath.getStartPercentage(), subPath.getEndLinkIndex(),
      subPath.getEndPercentage(), subPath.getCosts()[0]);
    return subPathId;
  }

  private long nextId(String table, String column) throws LODNetworkException
  {
    try
    {
      Statement st = conn.createStatement();
      ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
      rs.next();
      long id = rs.getLong(1);
      st.close();
      return id;
    } catch (SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }

  /** Runs a write in the transaction that commit or rollback ends. */
  private void update(String sql, Object... values) throws LODNetworkException
  {
    try
    {
      conn.setAutoCommit(false);
      PreparedStatement ps = conn.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e)
    {
      throw new LODNetworkException(e);
    }
  }

  public void commit() throws SQLException
  {
    conn.commit();
    conn.setAutoCommit(true);
  }

  public void rollback() throws SQLException
  {
    conn.rollback();
    conn.setAutoCommit(true);
  }
}
