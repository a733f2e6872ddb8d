package oracle.spatial.network;

/**
 * Stand-in for the vendor's network box type: lower-left and upper-right corners.
 */
public class MBR
{
  private final double[] lowerLeft;
  private final double[] upperRight;

  MBR(double[] lowerLeft, double[] upperRight)
  {
    this.lowerLeft = lowerLeft;
    this.upperRight = upperRight;
  }
}
