package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the vendor network engine's path with its line.
 */
public class SpatialPath extends LogicalPath
{
  private final JGeometry geometry;

  SpatialPath(LogicalPath path, JGeometry geometry)
  {
    super(path);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }
}
