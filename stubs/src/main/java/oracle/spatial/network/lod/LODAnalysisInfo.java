package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's search state handed to a constraint: the node being
 * expanded, the link that reached it (null at the start), and the next link and node. Direction
 * 1 is a forward search; a backward one (toward a target) goes against the links.
 */
public class LODAnalysisInfo
{
  int direction;
  LogicalNetLink currentLink;
  LogicalNetLink nextLink;
  LogicalNetNode currentNode;
  LogicalNetNode nextNode;

  public int getDirection()
  {
    return direction;
  }

  public LogicalNetLink getCurrentLink()
  {
    return currentLink;
  }

  public LogicalNetLink getNextLink()
  {
    return nextLink;
  }

  public LogicalNetNode getCurrentNode()
  {
    return currentNode;
  }

  public LogicalNetNode getNextNode()
  {
    return nextNode;
  }
}
