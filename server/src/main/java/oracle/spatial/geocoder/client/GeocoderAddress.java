package oracle.spatial.geocoder.client;

import java.io.Serializable;

/**
 * An address as a client of the geocoder or router gives it: the lines of a US form 1 address
 * (place name, street, last line), or a point already geocoded (road segment, position along it
 * from 0 to 1, side 'L' or 'R'), with the id of the request's location.
 */
public class GeocoderAddress implements Serializable
{
    public String name;
    public String street;
    public String lastLine;

    private long id;
    private long edgeId;
    private double percent;
    private char side;

    public void setId (long id)
    {
        this.id = id;
    }

    public void setEdgeId (long edgeId)
    {
        this.edgeId = edgeId;
    }

    public long getEdgeId ()
    {
        return edgeId;
    }

    public void setPercent (double percent)
    {
        this.percent = percent;
    }

    public double getPercent ()
    {
        return percent;
    }

    public void setSide (char side)
    {
        this.side = side;
    }

    public char getSide ()
    {
        return side;
    }

    /**
     * "350 5TH AVE, NEW YORK, NY 10118" for an address, "1: edge 1011 at 0.5 on side R" for a
     * geocoded point.
     */
    public String toString ()
    {
        StringBuilder line = new StringBuilder();
        for (String part : new String[] { name, street, lastLine })
            if (part != null && part.trim().length() > 0)
                line.append(line.length() > 0 ? ", " : "").append(part.trim());
        if (line.length() > 0)
            return line.toString();
        return id + ": edge " + edgeId + " at " + percent + " on side " + side;
    }
}
