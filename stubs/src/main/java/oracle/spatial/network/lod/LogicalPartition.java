package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the vendor network engine's partition of a loaded network: its nodes, the links
 * leaving or entering them, and the user data categories read for it. Partition 0 holds the
 * links above level 1 and their nodes.
 */
public class LogicalPartition
{
  private final int partitionId;
  final Map<Long, LogicalNetNode> nodes = new HashMap<Long, LogicalNetNode>();
  final Map<Long, LogicalNetLink> links = new HashMap<Long, LogicalNetLink>();
  private final Set<Integer> categories = new HashSet<Integer>();

  LogicalPartition(int partitionId)
  {
    this.partitionId = partitionId;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  /** The partition's node, or null. */
  public LogicalNetNode getNode(long nodeId)
  {
    return nodes.get(nodeId);
  }

  /** The partition's link, or null. */
  public LogicalNetLink getLink(long linkId)
  {
    return links.get(linkId);
  }

  public boolean isUserDataCategoryLoaded(int category)
  {
    return categories.contains(category);
  }

  public void addUserDataCategory(int category)
  {
    categories.add(category);
  }
}
