package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the vendor network engine's link with its line.
 */
public class SpatialLink extends LogicalLink
{
  private final JGeometry geometry;

  public SpatialLink(LogicalLink link, JGeometry geometry)
  {
    super(link.getId(), link.getStartNodeId(), link.getEndNodeId(), link.getCost(),
      link.getLevel(), link.isActive(), link.isBidirected());
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }
}
