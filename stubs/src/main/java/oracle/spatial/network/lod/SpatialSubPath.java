package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the vendor network engine's sub-path with its line, part of its reference path's.
 */
public class SpatialSubPath extends LogicalSubPath
{
  private final JGeometry geometry;

  SpatialSubPath(LogicalSubPath subPath, SpatialPath path, JGeometry geometry)
  {
    super(path, subPath.getStartLinkIndex(), subPath.getStartPercentage(),
      subPath.getEndLinkIndex(), subPath.getEndPercentage(), subPath.getCosts()[0]);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }
}
