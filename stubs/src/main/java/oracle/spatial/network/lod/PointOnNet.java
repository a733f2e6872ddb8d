package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's point on a network: a node, or a point part-way
 * along a link, the percentage its fraction (0 to 1) from the link's start node.
 */
public class PointOnNet
{
  private final long nodeId;
  private final long linkId;
  private final double percentage;

  public PointOnNet(long nodeId)
  {
    this(nodeId, -1, 0);
  }

  public PointOnNet(long linkId, double percentage)
  {
    this(-1, linkId, percentage);
  }

  PointOnNet(long nodeId, long linkId, double percentage)
  {
    this.nodeId = nodeId;
    this.linkId = linkId;
    this.percentage = percentage;
  }

  public boolean isNode()
  {
    return linkId < 0;
  }

  public long getNodeId()
  {
    return nodeId;
  }

  public long getLinkId()
  {
    return linkId;
  }

  public double getPercentage()
  {
    return percentage;
  }
}
