package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's sub-path: the part of a reference path from a point on
 * one of its links to a point on a later one. Percentages are fractions of those links in the
 * direction travelled; the cost is that of the part.
 */
public class LogicalSubPath
{
  private final LogicalPath path;
  private final int startLinkIndex;
  private final double startPercentage;
  private final int endLinkIndex;
  private final double endPercentage;
  private final double cost;

  LogicalSubPath(LogicalPath path, double startPercentage, double endPercentage, double cost)
  {
    this(path, 0, startPercentage, path.links().length - 1, endPercentage, cost);
  }

  LogicalSubPath(LogicalPath path, int startLinkIndex, double startPercentage, int endLinkIndex,
    double endPercentage, double cost)
  {
    this.path = path;
    this.startLinkIndex = startLinkIndex;
    this.startPercentage = startPercentage;
    this.endLinkIndex = endLinkIndex;
    this.endPercentage = endPercentage;
    this.cost = cost;
  }

  public LogicalPath getReferencePath()
  {
    return path;
  }

  public double[] getCosts()
  {
    return new double[] { cost };
  }

  /** True when the sub-path covers its whole reference path. */
  public boolean isFullPath()
  {
    return startLinkIndex == 0 && startPercentage == 0
      && endLinkIndex == path.links().length - 1
      && (endPercentage == 1 || path.links().length == 0);
  }

  public int getStartLinkIndex()
  {
    return startLinkIndex;
  }

  public double getStartPercentage()
  {
    return startPercentage;
  }

  public int getEndLinkIndex()
  {
    return endLinkIndex;
  }

  public double getEndPercentage()
  {
    return endPercentage;
  }
}
