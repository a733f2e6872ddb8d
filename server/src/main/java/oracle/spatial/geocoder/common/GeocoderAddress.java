package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * An address of the geocoder. In a reverse geocode the input gives country (any form) and
 * coordinates ({x, y} or {x, y, srid}); the result gives the street address found, its point on
 * the road in coordinates, and the time zone when asked.
 */
public class GeocoderAddress implements Serializable
{
    public String country;
    public double[] coordinates;
    public String addressFormat;

    /** The name of a place, when the address names one. */
    public String placeName;

    /** 0 when the road has no number there. */
    public int houseNumber;
    public String streetName, baseName, streetPrefix, streetSuffix;
    public String streetTypeBefore, streetTypeAfter, streetTypeAttached;
    public String settlement, municipality, region, postalCode;
    public String language;

    /** Road segment, position along it (0 to 1) and side ('L' or 'R'). */
    public long edgeId;
    public double percent;
    public char side;

    public int matchCode;
    public String matchVector;

    public String timeZone, timeZoneOffset;

    public void setTimeZone (String timeZone, String offset)
    {
        this.timeZone = timeZone;
        this.timeZoneOffset = offset;
    }

    /**
     * One line: "25 MAIN ST, CAMBRIDGE, MIDDLESEX, MASSACHUSETTS 02139, US", leaving out what is
     * missing.
     */
    public String toString ()
    {
        StringBuilder line = new StringBuilder();
        append(line, (houseNumber > 0 ? houseNumber + " " : "")
                     + (streetName == null ? "" : streetName));
        append(line, settlement);
        if (municipality != null && !municipality.equals(settlement))
            append(line, municipality);
        append(line, region == null ? postalCode
                     : region + (postalCode == null ? "" : " " + postalCode));
        append(line, country);
        return line.toString();
    }

    /**
     * The address as a client gives it: place name, street and last line, and the point on the
     * road.
     */
    public oracle.spatial.geocoder.client.GeocoderAddress toClientGeocoderAddress ()
    {
        oracle.spatial.geocoder.client.GeocoderAddress address =
            new oracle.spatial.geocoder.client.GeocoderAddress();
        address.name = placeName;
        StringBuilder street = new StringBuilder();
        append(street, (houseNumber > 0 ? houseNumber + " " : "")
                       + (streetName == null ? "" : streetName));
        address.street = street.toString();
        StringBuilder lastLine = new StringBuilder();
        append(lastLine, settlement);
        append(lastLine, region == null ? postalCode
                         : region + (postalCode == null ? "" : " " + postalCode));
        address.lastLine = lastLine.toString();
        address.setEdgeId(edgeId);
        address.setPercent(percent);
        address.setSide(side);
        return address;
    }

    private static void append (StringBuilder line, String part)
    {
        if (part == null || part.trim().length() == 0)
            return;
        if (line.length() > 0)
            line.append(", ");
        line.append(part.trim());
    }
}
