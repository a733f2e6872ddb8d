package oracle.spatial.geometry;

/**
 * Stand-in for the vendor's geometry value: a point or a line string of 2-D ordinates, as the
 * network engine stand-in makes them.
 */
public class JGeometry
{
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;

  private final int type;
  private final double[] ordinates;

  public JGeometry(int type, double[] ordinates)
  {
    this.type = type;
    this.ordinates = ordinates;
  }

  public int getType()
  {
    return type;
  }

  public int getDimensions()
  {
    return 2;
  }

  public double[] getOrdinatesArray()
  {
    return type == GTYPE_POINT ? null : ordinates;
  }

  public double[] getPoint()
  {
    return type == GTYPE_POINT ? ordinates : null;
  }
}
