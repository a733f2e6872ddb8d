package oracle.spatial.network;

/**
 * Stand-in for the vendor's network object factory: only the box is made here.
 */
public class NetworkFactory
{
  public static MBR createMBR(double[] lowerLeft, double[] upperRight)
  {
    return new MBR(lowerLeft, upperRight);
  }
}
