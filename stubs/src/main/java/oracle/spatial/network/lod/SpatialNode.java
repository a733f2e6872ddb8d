package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the vendor network engine's node with its point.
 */
public class SpatialNode extends LogicalNode
{
  private final JGeometry geometry;

  public SpatialNode(LogicalNode node, JGeometry geometry)
  {
    super(node.getId(), node.getCost(), node.isActive());
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }
}
