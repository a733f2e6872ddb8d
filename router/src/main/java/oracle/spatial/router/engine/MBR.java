/*
 * A mutable float box. zoom scales it about its centre, extend grows it to take in a point, and
 * containsPoint tests a point against it, edges included. Nothing keeps min at or below max.
 */
package oracle.spatial.router.engine;

/**
 * An axis-aligned box in x and y.
 */
public class MBR
{
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    /**
     * The arguments come as minX, maxX, minY, maxY, unlike toString, which prints minX, minY,
     * maxX, maxY.
     */
    public MBR(float minX, float maxX, float minY, float maxY)
    {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Scales the box about its centre by the factor. */
    public void zoom(float factor)
    {
        float centreX = (minX + maxX) / 2;
        float centreY = (minY + maxY) / 2;
        // For x from 0 to 10 and factor 2: the centre is 5 and the half width 10, giving -5 to 15.
        // A factor below 1 shrinks the box; a negative one swaps min and max.
        float halfWidth = (maxX - minX) / 2 * factor;
        float halfHeight = (maxY - minY) / 2 * factor;
        minX = centreX - halfWidth;
        maxX = centreX + halfWidth;
        minY = centreY - halfHeight;
        maxY = centreY + halfHeight;
    }

    /** Grows the box to take in the point. */
    public void extend(float x, float y)
    {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public float getMinX()
    {
        return minX;
    }

    public float getMinY()
    {
        return minY;
    }

    public float getMaxX()
    {
        return maxX;
    }

    public float getMaxY()
    {
        return maxY;
    }

    public boolean containsPoint(float x, float y)
    {
        // All four comparisons are inclusive, so a point on an edge counts as inside.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public String toString()
    {
        return "MBR(" + minX + ", " + minY + ", " + maxX + ", " + maxY + ")";
    }
}
