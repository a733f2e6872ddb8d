/*
 * An admin area that names a settlement together with its municipality and region.
 */
package oracle.spatial.geocoder.server;

public class Settlement extends AdminArea
{
    public Settlement (CountryProfile cp, String settlementName, String municipalityName,
                       String regionName)
    {
        super(cp, settlementName, municipalityName, regionName);
    }
}
