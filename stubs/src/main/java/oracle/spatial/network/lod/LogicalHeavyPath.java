package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's path with its link and node objects, in path order.
 */
public class LogicalHeavyPath
{
  private final LogicalLink[] links;
  private final LogicalNode[] nodes;

  LogicalHeavyPath(LogicalLink[] links, LogicalNode[] nodes)
  {
    this.links = links;
    this.nodes = nodes;
  }

  public LogicalLink[] getLinks()
  {
    return links;
  }

  public LogicalNode[] getNodes()
  {
    return nodes;
  }
}
