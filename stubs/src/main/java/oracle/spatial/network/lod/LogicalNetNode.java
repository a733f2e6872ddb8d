package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor network engine's node of a loaded network, with the links leaving it.
 */
public class LogicalNetNode extends LogicalNode
{
  List<LogicalLink> outLinks = new ArrayList<LogicalLink>();

  LogicalNetNode(long id, double cost, boolean active)
  {
    super(id, cost, active);
  }

  /** The links leaving the node (only the active ones when asked), or null when there are none. */
  public LogicalNetLink[] getOutLinks(boolean activeOnly)
  {
    List<LogicalNetLink> links = new ArrayList<LogicalNetLink>();
    for (LogicalLink link : outLinks)
      if (!activeOnly || link.isActive())
        links.add((LogicalNetLink) link);
    return links.isEmpty() ? null : links.toArray(new LogicalNetLink[0]);
  }

  public int getNumberOfOutLinks()
  {
    return outLinks.size();
  }
}
