package oracle.spatial.geocoder.server;

/**
 * The admin area of a road (a Settlement, Municipality or Region): its own name and the names of
 * the areas it lies in, in the language chosen for the address.
 */
public class AdminArea
{
    public String realName;

    protected CountryProfile countryProfile;
    protected String settlementName, municipalityName, regionName;

    protected AdminArea (CountryProfile cp, String settlementName,
                         String municipalityName, String regionName)
    {
        this.countryProfile = cp;
        this.settlementName = settlementName;
        this.municipalityName = municipalityName;
        this.regionName = regionName;
    }
}
