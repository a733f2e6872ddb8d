/*
 * An admin area that names a municipality and its region, with no settlement.
 */
package oracle.spatial.geocoder.server;

public class Municipality extends AdminArea
{
    public Municipality (CountryProfile cp, String municipalityName, String regionName)
    {
        super(cp, null, municipalityName, regionName);
    }
}
