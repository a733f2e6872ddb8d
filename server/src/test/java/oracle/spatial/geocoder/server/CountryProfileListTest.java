/*
 * Loads the sample country profiles through a GeocoderConfig. Checks that one profile object is
 * found by its two-letter code, three-letter code or name, in any case, and that countries without
 * a loaded profile give null. It then loads from a named schema limited to one country, and checks
 * that ReverseGeocoder shows the same country list and lookup.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * The country profiles loaded, looked up by any country form, and the supported countries.
 */
public class CountryProfileListTest
{
    @Test
    public void loadAndLookUpProfiles () throws Exception
    {
        Connection conn = Sample.load("profiles");
        GeocoderConfig cfg = new GeocoderConfig(75, 3, conn);
        CountryProfileList profiles = new CountryProfileList(cfg);

        assertEquals("[US, CA]", profiles.getCountryList().toString());
        CountryProfile ca = profiles.getCountryProfile("CA");
        // Both lookups return the very same object as the two-letter code, not an equal copy.
        assertSame(ca, profiles.getCountryProfile("can"));
        assertSame(ca, profiles.getCountryProfile("Canada"));
        assertNull(profiles.getCountryProfile("Atlantis"));
        // DE gives null too, so a lookup finds only the countries whose profile was loaded.
        assertNull(profiles.getCountryProfile("DE"));
        assertEquals("FRE", ca.getPrimaryLangCode());
        assertEquals("8307", ca.getSrid());
        assertEquals("GC_ROAD_SEGMENT", ca.getRoadSegmentTableName());
        assertEquals("GC_ADDRESS_POINT", CountryProfileList.addressTableHash.get(""));

        // From a named schema, one country only.
        profiles = new CountryProfileList(cfg, "profiles", "usa");
        assertEquals("[US]", profiles.getCountryList().toString());
        // The area table name comes back qualified by the schema, so case is evened out before
        // comparing.
        assertEquals("PROFILES.GC_AREA", profiles.getCountryProfile("US").getAreaTableName()
                                           .toUpperCase());
        assertEquals("8307", profiles.getCountryProfile("US").getSrid());

        // ReverseGeocoder builds its own profile list from the configuration and so sees both
        // countries, not only the one loaded above.
        ReverseGeocoder geocoder = new ReverseGeocoder(cfg);
        assertEquals("[US, CA]", geocoder.getCountryList().toString());
        assertEquals("CA", geocoder.getCountryProfile("CAN").getCountryCode2());
        conn.close();
    }
}
