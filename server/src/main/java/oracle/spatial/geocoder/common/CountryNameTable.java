package oracle.spatial.geocoder.common;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Country names and ISO codes: any of a country's forms (two-letter code, three-letter code,
 * English name; any case) to its two-letter code.
 */
public class CountryNameTable
{
    private static final Hashtable<String, String> codes = new Hashtable<String, String>();

    static
    {
        for (String code2 : Locale.getISOCountries())
        {
            Locale country = new Locale("", code2);
            codes.put(code2, code2);
            codes.put(country.getISO3Country(), code2);
            codes.put(country.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH), code2);
        }
    }

    /**
     * Null for null or an unknown country.
     */
    public static String getCountryCode2 (String country)
    {
        if (country == null)
            return null;
        return codes.get(country.trim().toUpperCase(Locale.ENGLISH));
    }
}
