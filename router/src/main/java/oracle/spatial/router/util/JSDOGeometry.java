package oracle.spatial.router.util;

import java.io.Serializable;

/**
 * A route's geometry: a line string (type 2), or a multi line string (type 6) of several
 * elements, as ordinates of dims values per point in the coordinate system srid.
 */
public class JSDOGeometry implements Serializable
{
    static final long serialVersionUID = 1L;

    private int type;
    private int dims;
    private int srid;
    private double[] ordinates;
    /** Index of each element's first ordinate. */
    private int[] elements;

    private JSDOGeometry(int type, int dims, int srid, double[] ordinates, int[] elements)
    {
        this.type = type;
        this.dims = dims;
        this.srid = srid;
        this.ordinates = ordinates;
        this.elements = elements;
    }

    public static JSDOGeometry createLinearLineString(double[] ordinates, int dims, int srid)
    {
        return new JSDOGeometry(2, dims, srid, ordinates, new int[] { 0 });
    }

    public int getType()
    {
        return type;
    }

    public int getDimensions()
    {
        return dims;
    }

    public int getSRID()
    {
        return srid;
    }

    public int getNumPoints()
    {
        return ordinates.length / dims;
    }

    public double[] getOrdinatesArray()
    {
        return ordinates;
    }

    /**
     * The ordinates of each element, a double[] each.
     */
    public Object[] getOrdinatesOfElements()
    {
        Object[] result = new Object[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            int end = i + 1 < elements.length ? elements[i + 1] : ordinates.length;
            result[i] = java.util.Arrays.copyOfRange(ordinates, elements[i], end);
        }
        return result;
    }
}
