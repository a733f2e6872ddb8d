/*
 * An admin area that names only a region: no settlement, no municipality.
 */
package oracle.spatial.geocoder.server;

public class Region extends AdminArea
{
    public Region (CountryProfile cp, String regionName)
    {
        super(cp, null, null, regionName);
    }
}
