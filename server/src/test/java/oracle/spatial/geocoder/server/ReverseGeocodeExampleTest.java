/*
 * Runs one reverse geocode from start to end. It loads the example sample, builds a
 * ReverseGeocoder over its connection, and checks the formatted address for a point in Cambridge.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/**
 * The README's example: the sample loaded, a point reverse-geocoded, its address printed.
 */
public class ReverseGeocodeExampleTest
{
    @Test
    public void reverseGeocodeAPoint () throws Exception
    {
        Connection conn = Sample.load("example");
        ReverseGeocoder geocoder = new ReverseGeocoder(new GeocoderConfig(75, 3, conn));

        GeocoderAddress point = new GeocoderAddress();
        // A three-letter country form is accepted here.
        point.country = "USA";
        // Coordinates are longitude first, then latitude.
        point.coordinates = new double[] { -71.0975, 42.3605 };
        GeocoderAddress address = geocoder.reverseGeocode(point);

        System.out.println(address);
        assertEquals("25 MAIN ST, CAMBRIDGE, MIDDLESEX, MASSACHUSETTS 02139, US", address.toString());
        conn.close();
    }
}
