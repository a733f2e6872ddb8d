package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's point on a network as a search hands it on.
 */
public class HeavyPointOnNet extends PointOnNet
{
  HeavyPointOnNet(PointOnNet point)
  {
    super(point.getNodeId(), point.getLinkId(), point.getPercentage());
  }
}
