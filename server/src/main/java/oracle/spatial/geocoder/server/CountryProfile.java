package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One row of gc_country_profile: the country's codes, languages and admin levels, and the names
 * of its data tables ([schema.]GC_ROAD_SEGMENT&lt;suffix&gt;, GC_ROAD&lt;suffix&gt;,
 * GC_AREA&lt;suffix&gt;).
 */
public class CountryProfile
{
    private String countryName;
    private String countryCode2;
    private String countryCode3;
    private GeocoderConfig conf;

    private String[] langCodes;
    private int numberAdminLevels, settlementLevel, municipalityLevel, regionLevel;
    private String settlementOptional, municipalityOptional, regionOptional;
    private String postalCodeInSettlement, settlementAsCity;
    private String separatePrefix, separateSuffix, separateStype;
    private String tableSuffix = "";
    private String gcUsername = "";
    private String dbHost, dbSid, dbPort, dbMode, dbUser, dbPassword;
    private String srid;
    private String version;
    private boolean useSoundex = false;
    private boolean timeZoneAllowed = false;

    /** Area names by area id, of the levels cached by loadAdminArea2Cache. */
    private Hashtable<Long, String> adminAreaCache = new Hashtable<Long, String>();
    /** Postal codes of the road segments, filled by loadPostalCode2Cache. */
    private HashSet<String> postalCodeCache = new HashSet<String>();

    public CountryProfile (String countryName, String countryCode2,
                           String countryCode3, GeocoderConfig conf)
    {
        this.countryName = countryName;
        this.countryCode2 = countryCode2;
        this.countryCode3 = countryCode3;
        this.conf = conf;
    }

    public void setLanguageCode (String l1, String l2, String l3, String l4)
    {
        langCodes = new String[] { l1, l2, l3, l4 };
    }

    public String getPrimaryLangCode ()
    {
        return langCodes[0];
    }

    public void setAdminLevel (int numberAdminLevels, int settlementLevel,
                               int municipalityLevel, int regionLevel)
    {
        this.numberAdminLevels = numberAdminLevels;
        this.settlementLevel = settlementLevel;
        this.municipalityLevel = municipalityLevel;
        this.regionLevel = regionLevel;
    }

    public void setOptionalAdminLevel (String settlementOptional,
                                       String municipalityOptional,
                                       String regionOptional)
    {
        this.settlementOptional = settlementOptional;
        this.municipalityOptional = municipalityOptional;
        this.regionOptional = regionOptional;
    }

    /**
     * A country has municipalities, or regions, when the profile gives them a level.
     */
    public boolean municipalityIsAllowed ()
    {
        return municipalityLevel > 0;
    }

    public boolean regionIsAllowed ()
    {
        return regionLevel > 0;
    }

    public int getRegionLevel ()
    {
        return regionLevel;
    }

    public void setPostalCodeInSettlement (String flag)
    {
        postalCodeInSettlement = flag;
    }

    public void setSettlementAsCity (String flag)
    {
        settlementAsCity = flag;
    }

    /**
     * No suffix (null: the database keeps '' as null) is "".
     */
    public void setTableSuffix (String suffix)
    {
        tableSuffix = (suffix == null) ? "" : suffix.trim();
    }

    public String getTableSuffix ()
    {
        return tableSuffix;
    }

    public void setSeperateFields (String prefix, String suffix, String stype)
    {
        separatePrefix = prefix;
        separateSuffix = suffix;
        separateStype = stype;
    }

    public void setDBConnectionInfo (String host, String sid, String port,
                                     String mode, String user, String password)
    {
        dbHost = host;
        dbSid = sid;
        dbPort = port;
        dbMode = mode;
        dbUser = user;
        dbPassword = password;
    }

    /**
     * The connected user in upper case, as the dictionary names owners; null when unknown.
     */
    public String getDBUser ()
    {
        return (dbUser == null || dbUser.length() == 0) ? null : dbUser.toUpperCase();
    }

    /**
     * The schema of the data, kept with a trailing "." as a prefix of the table names ("" for
     * the connected user's own).
     */
    public void setGCUsername (String gcUsername)
    {
        if (gcUsername == null || gcUsername.trim().length() == 0)
            this.gcUsername = "";
        else
            this.gcUsername = gcUsername.trim().endsWith(".") ? gcUsername.trim()
                                                              : gcUsername.trim() + ".";
    }

    public String getGCUsername ()
    {
        return gcUsername;
    }

    public void setSrid (String srid)
    {
        this.srid = srid;
    }

    public String getSrid ()
    {
        return srid;
    }

    public void setUseSoundex (boolean useSoundex)
    {
        this.useSoundex = useSoundex;
    }

    public void setVersion (String version)
    {
        this.version = version;
    }

    public void setTimeZoneAllowed ()
    {
        timeZoneAllowed = true;
    }

    public String getCountryCode2 ()
    {
        return countryCode2;
    }

    public GeocoderConfig getConfig ()
    {
        return conf;
    }

    public String getAreaTableName ()
    {
        return gcUsername + "GC_AREA" + tableSuffix;
    }

    public String getRoadSegmentTableName ()
    {
        return gcUsername + "GC_ROAD_SEGMENT" + tableSuffix;
    }

    public String getRoadTableName ()
    {
        return gcUsername + "GC_ROAD" + tableSuffix;
    }

    /**
     * The column that partitions the road tables (both carry it).
     */
    public String getPartitionKeyColumnName ()
    {
        return "PARTITION_ID";
    }

    /**
     * Caches the names of this country's admin areas up to the given level. The connection stays
     * the caller's.
     */
    public void loadAdminArea2Cache (Connection conn, int level)
    throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(
            "select area_id, real_name from " + getAreaTableName()
            + " where country_code_2 = ? and admin_level <= ?");
        ps.setString(1, countryCode2);
        ps.setInt(2, level);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
            adminAreaCache.put(rs.getLong(1), rs.getString(2));
        rs.close();
        ps.close();
    }

    /**
     * Caches the postal codes of this country's road segments. The connection stays the caller's.
     */
    public void loadPostalCode2Cache (Connection conn)
    throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(
            "select distinct postal_code from " + getRoadSegmentTableName()
            + " where country_code_2 = ? and postal_code is not null");
        ps.setString(1, countryCode2);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
            postalCodeCache.add(rs.getString(1));
        rs.close();
        ps.close();
    }
}
