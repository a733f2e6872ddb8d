/*
 * Tests TimeZone, which fills in a point's time zone name and offset from the polygon that covers
 * it, using the US profile's data.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/**
 * The time zone of a point, from the polygon that covers it.
 */
public class TimeZoneTest
{
    @Test
    public void timeZoneOfAPoint () throws Exception
    {
        Connection conn = Sample.load("time_zone");
        CountryProfile us =
            new CountryProfileList(new GeocoderConfig(75, 3, conn)).getCountryProfile("US");
        // TimeZone is built from the US profile only, yet the Montreal point below is still looked
        // up through it.
        TimeZone timeZone = new TimeZone(us);

        GeocoderAddress cambridge = Sample.point("US", -71.0975, 42.3605);
        timeZone.setTimeZone(cambridge);
        assertEquals("America/New_York", cambridge.timeZone);
        assertEquals("-5", cambridge.timeZoneOffset);

        // On the polygon's edge, and outside any polygon.
        GeocoderAddress edge = Sample.point("US", -70.0, 42.0);
        // A point exactly on the polygon's boundary still counts as covered.
        timeZone.setTimeZone(edge);
        assertEquals("America/New_York", edge.timeZone);
        GeocoderAddress montreal = Sample.point("CA", -73.555, 45.505);
        timeZone.setTimeZone(montreal);
        // With no covering polygon, both fields are emptied rather than left null.
        assertEquals("", montreal.timeZone);
        assertEquals("", montreal.timeZoneOffset);
        conn.close();
    }
}
