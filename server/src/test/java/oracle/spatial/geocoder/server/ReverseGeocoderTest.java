package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/**
 * Reverse geocoding of a batch of points, then the rules reverse geocoding rests on: house-number interpolation
 * and side, the language of the names, and the country filter with its fallbacks.
 */
public class ReverseGeocoderTest
{
    private static GeocoderAddress geocode (ReverseGeocoder geocoder, String country, double x,
                                            double y) throws Exception
    {
        return geocoder.reverseGeocode(Sample.point(country, x, y));
    }

    @Test
    public void batchOfPoints () throws Exception
    {
        Connection conn = Sample.load("reverse_batch");
        ReverseGeocoder geocoder = new ReverseGeocoder(new GeocoderConfig(75, 3, conn));
        ArrayList points = new ArrayList(Arrays.asList(Sample.point("US", -71.0975, 42.3605),
            Sample.point("CA", -73.556, 45.5045), Sample.point("Atlantis", 0, 0)));

        ArrayList addresses = geocoder.batchReverseGeocode(points);
        assertEquals(3, addresses.size());
        GeocoderAddress us = (GeocoderAddress) addresses.get(0);
        assertEquals("25 MAIN ST, CAMBRIDGE, MIDDLESEX, MASSACHUSETTS 02139, US", us.toString());
        assertEquals(1000, us.edgeId);
        assertEquals('L', us.side);
        assertEquals(0.25, us.percent, 1e-9);
        assertArrayEquals(new double[] { -71.0975, 42.36 }, us.coordinates, 1e-9);
        assertEquals("85 RUE NOTRE-DAME, VIEUX-MONTR\u00c9AL, MONTR\u00c9AL, QU\u00c9BEC H2Y, CA",
                     addresses.get(1).toString());
        assertNull(addresses.get(2));
        conn.close();
    }

    @Test
    public void houseNumberAndSide () throws Exception
    {
        Connection conn = Sample.load("reverse_numbers");
        ReverseGeocoder geocoder = new ReverseGeocoder(new GeocoderConfig(75, 3, conn));
        // {x, y, house number, side}: MAIN ST runs east, left 1-99 odd, right 2-98 even, then
        // left 101-199, right 198 down to 100; MASSACHUSETTS AVE runs north-east.
        double[][] cases = {
            { -71.0925, 42.3595, 74, 'R' },    // 2 + 96 * 0.75
            { -71.098, 42.3595, 22, 'R' },     // 21.2: even, up
            { -71.0875, 42.3605, 125, 'L' },   // 101 + 98 * 0.25
            { -71.0875, 42.3595, 174, 'R' },   // 198 - 98 * 0.25 = 173.5: even, up
            { -71.095, 42.36, 51, 'L' },       // on the line: the left side, 50: odd, up
            { -71.106, 42.37, 23, 'L' },       // 1 + 48 * 0.45 = 22.6: odd, up
            { -71.104, 42.368, 24, 'R' } };    // 2 + 48 * 0.45 = 23.6: even, up
        for (double[] c : cases)
        {
            GeocoderAddress ga = geocode(geocoder, "US", c[0], c[1]);
            assertEquals((int) c[2], ga.houseNumber, ga.toString());
            assertEquals((char) c[3], ga.side, ga.toString());
        }
        // A side without numbers.
        GeocoderAddress ga = geocode(geocoder, "CA", -73.553, 45.5);
        assertEquals("RUE SAINT-PAUL, VIEUX-MONTR\u00c9AL, MONTR\u00c9AL, QU\u00c9BEC H2Y, CA",
                     ga.toString());
        assertEquals('R', ga.side);
        conn.close();
    }

    @Test
    public void namesInThePrimaryLanguage () throws Exception
    {
        Connection conn = Sample.load("reverse_language");
        GeocoderConfig cfg = new GeocoderConfig(75, 3, conn);
        assertEquals("85 RUE NOTRE-DAME, VIEUX-MONTR\u00c9AL, MONTR\u00c9AL, QU\u00c9BEC H2Y, CA",
                     geocode(new ReverseGeocoder(cfg), "CA", -73.556, 45.5045).toString());

        conn.createStatement().execute("update gc_country_profile set lang_code_1 = 'ENG', "
                                       + "lang_code_2 = 'FRE' where country_code_2 = 'CA'");
        GeocoderAddress ga = geocode(new ReverseGeocoder(cfg), "CA", -73.556, 45.5045);
        assertEquals("85 NOTRE-DAME ST, OLD MONTREAL, MONTREAL, QUEBEC H2Y, CA", ga.toString());
        assertEquals("ENG", ga.language);
        conn.close();
    }

    @Test
    public void countryFilterAndFallbacks () throws Exception
    {
        Connection conn = Sample.load("reverse_country");
        ReverseGeocoder geocoder = new ReverseGeocoder(new GeocoderConfig(75, 3, conn));

        // Of the three segments nearest a point in Montreal, one is in the US: that one.
        GeocoderAddress ga = geocode(geocoder, "US", -73.556, 45.5045);
        assertEquals("MASSACHUSETTS AVE", ga.streetName);
        assertEquals("US", ga.country);

        // None of the three nearest a point in Cambridge is in Canada: the search starts again
        // from the centre of Canada, which becomes the point.
        GeocoderAddress point = Sample.point("CA", -71.0975, 42.3605);
        ga = geocoder.reverseGeocode(point);
        assertEquals("105 RUE NOTRE-DAME, VIEUX-MONTR\u00c9AL, MONTR\u00c9AL, QU\u00c9BEC H2Y, CA",
                     ga.toString());
        assertArrayEquals(new double[] { -73.556, 45.5065 }, point.coordinates, 1e-9);

        // Without a centre, the nearest road of any country.
        conn.createStatement().execute("delete from gc_area where admin_level = 1 "
                                       + "and country_code_2 = 'CA'");
        ga = geocode(geocoder, "CA", -71.0975, 42.3605);
        assertEquals("25 MAIN ST, CAMBRIDGE, MIDDLESEX, MASSACHUSETTS 02139, US", ga.toString());
        conn.close();
    }
}
