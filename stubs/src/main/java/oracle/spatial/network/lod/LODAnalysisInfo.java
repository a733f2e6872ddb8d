package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's search state handed to a constraint: the node being
 * expanded, the link that reached it (null at the start), and the next link and node. Direction
 * 1 is a forward search; a backward one (toward a target) goes against the links.
 */
public class LODAnalysisInfo
{
  int direction;
  LogicalLink currentLink;
  LogicalLink nextLink;
  LogicalNode currentNode;
  LogicalNode nextNode;

  public int getDirection()
  {
    return direction;
  }

  public LogicalLink getCurrentLink()
  {
    return currentLink;
  }

  public LogicalLink getNextLink()
  {
    return nextLink;
  }

  public LogicalNode getCurrentNode()
  {
    return currentNode;
  }

  public LogicalNode getNextNode()
  {
    return nextNode;
  }
}
