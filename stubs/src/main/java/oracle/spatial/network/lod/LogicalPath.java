package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the vendor network engine's path: its links in the order travelled and its nodes
 * (one more), with the cost of the whole links.
 */
public class LogicalPath
{
  private final LogicalLink[] links;
  private final long[] nodeIds;

  LogicalPath(List<LogicalLink> links, List<Long> nodeIds)
  {
    this.links = links.toArray(new LogicalLink[0]);
    this.nodeIds = new long[nodeIds.size()];
    for (int i = 0; i < this.nodeIds.length; i++)
      this.nodeIds[i] = nodeIds.get(i);
  }

  LogicalPath(LogicalPath path)
  {
    this.links = path.links;
    this.nodeIds = path.nodeIds;
  }

  LogicalLink[] links()
  {
    return links;
  }

  public long[] getLinkIds()
  {
    long[] ids = new long[links.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = links[i].getId();
    return ids;
  }

  public long[] getNodeIds()
  {
    return nodeIds.clone();
  }

  public double[] getCosts()
  {
    double cost = 0;
    for (LogicalLink link : links)
      cost += link.getCost();
    return new double[] { cost };
  }

  /** True when no node is visited twice. */
  public boolean isSimple()
  {
    Set<Long> seen = new HashSet<Long>();
    for (long id : nodeIds)
      if (!seen.add(id))
        return false;
    return true;
  }

  public long getStartNodeId()
  {
    return nodeIds[0];
  }

  public long getEndNodeId()
  {
    return nodeIds[nodeIds.length - 1];
  }
}
