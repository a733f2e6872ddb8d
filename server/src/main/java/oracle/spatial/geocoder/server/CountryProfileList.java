/*
 * Loads geocoder country profiles from the GC_COUNTRY_PROFILE table, either from the connection's
 * schema or from a named schema, optionally for one country only. Each row becomes a
 * CountryProfile that is filled with settings, enriched by two extra metadata queries (SRID and
 * soundex indexes), optionally cached, and then stored by its two-letter code. After the profile
 * loop, the address-point table name for the last loaded suffix is recorded in a static map keyed
 * by the upper-cased schema user. Every query takes a connection from GeocoderConfig and hands it
 * back through conf.release.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.util.Logger;

public class CountryProfileList
{

  /**
   * Shared by all instances; profile loads, SQL failures and stack traces are all reported here.
   */
  private static Logger log =
    Logger.getLogger("oracle.lbs.geocoder.server.CountryProfileList");

  /**
   * Maps the two-letter country code to its CountryProfile. A duplicate code replaces the earlier
   * entry.
   */
  private Hashtable countryProfileHash = null;
  /**
   * Two-letter codes in load order. A duplicate code is appended again, unlike in the hash.
   */
  private ArrayList countryList = null;
  private String countryCode = null;

  //multi-schema support
  //
  public static Hashtable addressTableHash = null;

  /**
   * The static addressTableHash is made by the first constructor and kept, so each schema's
   * entry stays when profile lists for other schemas are made.
   */
  public CountryProfileList(GeocoderConfig conf)
  {
    // Only the first instance creates the shared static map. Later instances add their schema's
    // entry to it and never clear it.
    if (addressTableHash == null) addressTableHash = new Hashtable(5);
    countryProfileHash = new Hashtable(30);
    countryList = new ArrayList();

    loadCountryProfiles(conf);
  }

  public CountryProfileList(GeocoderConfig conf, String gcUsername)
  {
    if (addressTableHash == null) addressTableHash = new Hashtable(5);
    countryProfileHash = new Hashtable(30);
    countryList = new ArrayList();

    loadCountryProfiles(conf, gcUsername);
  }

  public CountryProfileList(GeocoderConfig conf, 
                            String gcUsername, String _countryCode)
  {
    if (addressTableHash == null) addressTableHash = new Hashtable(5);
    countryProfileHash = new Hashtable(30);
    countryList = new ArrayList();

    loadCountryProfiles(conf, gcUsername, _countryCode);
  }

  public void loadCountryProfiles(GeocoderConfig conf)
  {
    loadCountryProfiles(conf, null, null);
  }

  public void loadCountryProfiles(GeocoderConfig conf, String gcUsername)
  {
    loadCountryProfiles(conf, gcUsername, null);
  }

  /**
   * @param conf the geocoder configuration
   * @param gcUsername database schema of the geocoding data
   * @param _countryCode the specified country to be loaded in this geocoder
   */
  public void loadCountryProfiles(GeocoderConfig conf, String gcUsername,
                                  String _countryCode)
  {
    // All three handles are declared outside the try blocks so that the finally block can close
    // whatever is still open.
    Statement st = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    Connection conn = null;
    String tableSuffix = "";
    String addressTable = "";
    String dbUser = "";

    //get the full current user
    //
    if (gcUsername == null || gcUsername.trim().length() == 0)
      dbUser = (conf.dbUser == null) ? "" : conf.dbUser.toUpperCase();
    else
      dbUser = gcUsername.toUpperCase();

    boolean versionColumnExists = false;

    final String countryProPrefix =
      "select COUNTRY_NAME, COUNTRY_CODE_2, COUNTRY_CODE_3, " +
      "LANG_CODE_1, LANG_CODE_2, LANG_CODE_3, LANG_CODE_4, " +
      "NUMBER_ADMIN_LEVELS, SETTLEMENT_LEVEL, MUNICIPALITY_LEVEL, " +
      "REGION_LEVEL, POSTCODE_IN_SETTLEMENT, SETTLEMENT_AS_CITY, " +
      "CACHED_ADMIN_AREA_LEVEL, GC_TABLE_SUFFIX, " +
      "SETTLEMENT_IS_OPTIONAL, MUNICIPALITY_IS_OPTIONAL, REGION_IS_OPTIONAL, " +
      "SEPARATE_PREFIX, SEPARATE_SUFFIX, SEPARATE_STYPE ";

    final String countryProSuffix = "FROM " +
      ((gcUsername == null || gcUsername.trim().length() == 0)?"":(gcUsername + "."))  +
      "gc_country_profile";

    
    // Stays empty when no country is given, so every row of the profile table is loaded.
    String whereClause = "";

    if (_countryCode != null)
    {
      // Normalised with getCountryCode2 before binding, because the filter compares against the
      // COUNTRY_CODE_2 column.
      _countryCode = CountryNameTable.getCountryCode2(_countryCode);
      whereClause = " WHERE COUNTRY_CODE_2 = ?";
    }

    boolean timezoneEnabled = false; 

    try
      {
        conn = conf.getConnection();
        
        /* check for timezones */
        st = conn.createStatement();
        // Checks for GC_TIMEZONE only in the connection's own schema (user_tables), not in
        // gcUsername's schema. The result then applies to every profile loaded below.
        rs = st.executeQuery("select count(1) from user_tables where " + 
                       "table_name='GC_TIMEZONE'");
        rs.next();
        if (rs.getInt(1)>0) timezoneEnabled = true;
        rs.close();
        rs=null;
        st.close();
        
        
        // multi-schema support
        // Added gcUsername field(s) to construct :
        // e.g DEMO.GC_COUNTRY_PROFILE instead of just GC_COUNTRY_PROFILE
        try
        {
          // First tries the query with a trailing version column. If it throws SQLException, for
          // example because the column is missing, the catch retries without it and
          // versionColumnExists stays false.
          ps = conn.prepareStatement(countryProPrefix + ", version " + countryProSuffix + whereClause);

          if (_countryCode != null)
            ps.setString(1, _countryCode);

          rs = ps.executeQuery();
          versionColumnExists = true;
        }
        catch (SQLException e)
        {
          if (ps != null) ps.close();
          ps =
              conn.prepareStatement(countryProPrefix + countryProSuffix + whereClause);
            
          if (_countryCode != null)
            ps.setString(1, _countryCode);

          rs = ps.executeQuery();
        }

        while (rs.next())
        {
          // Column positions follow the select list in countryProPrefix, so reordering that list
          // means renumbering every getter below.
          CountryProfile countryProfile 
            = new CountryProfile(rs.getString(1), rs.getString(2),
                                 rs.getString(3), conf);

          countryProfile.setLanguageCode(rs.getString(4), rs.getString(5),
                                         rs.getString(6), rs.getString(7));
          countryProfile.setAdminLevel(rs.getInt(8), rs.getInt(9),
                                       rs.getInt(10), rs.getInt(11));
          countryProfile.setOptionalAdminLevel(rs.getString(16), rs.getString(17), rs.getString(18));

          countryProfile.setPostalCodeInSettlement(rs.getString(12));
          countryProfile.setSettlementAsCity(rs.getString(13));
          // The suffix must be set before setSrid and setUseSoundex, which build table and index
          // names from it. gcUsername and the connection info must likewise come first, since both
          // methods derive the owner from them.
          countryProfile.setTableSuffix(rs.getString(15));
          
          countryProfile.setSeperateFields(rs.getString(19), rs.getString(20), rs.getString(21));

          countryProfile.setDBConnectionInfo(conf.dbHost, conf.dbSid,
                                             conf.dbPort, conf.dbMode,
                                             conf.dbUser, conf.dbPassword);
          countryProfile.setGCUsername(gcUsername);
          setSrid(conf, countryProfile);
          setUseSoundex(conf, countryProfile);
          
          //if version exists, set it
          if( versionColumnExists == true )
            countryProfile.setVersion(rs.getString(22));
          
          if (timezoneEnabled) countryProfile.setTimeZoneAllowed();

          // A cached-admin level of 0 or less skips admin caching even when conf.cacheAdmin is
          // true.
          int cacheLevel = rs.getInt(14);

          if (conf.cacheAdmin && (cacheLevel > 0))
            countryProfile.loadAdminArea2Cache(conn, cacheLevel);

          if (conf.cachePostalCode)
            countryProfile.loadPostalCode2Cache(conn);

          countryProfileHash.put(countryProfile.getCountryCode2(),
                                 countryProfile);
          countryList.add(countryProfile.getCountryCode2());

          // Overwritten on each row, so the address-table check below uses the suffix of the last
          // profile loaded. With no rows it stays "", giving GC_ADDRESS_POINT.
          tableSuffix = (countryProfile.getTableSuffix()).toUpperCase();

          log.info("Country profile for " + countryProfile.getCountryCode2() +
                   " is loaded from database.");
        }

        rs.close();
        ps.close();

      }
    catch (SQLException e)
      {
        e.printStackTrace();
        log.error(e);
      }
    catch (Exception e)
      {
        e.printStackTrace();
        log.error(e);
      }

    try
    {
      // Closes what a failure in the profile loop left open; a second close has no effect.
      if (rs != null) rs.close();
      if (ps != null) ps.close();
      rs = null;
      ps = null;

      // Example: suffix "US" gives GC_ADDRESS_POINTUS.
      addressTable = "GC_ADDRESS_POINT" + tableSuffix;

      //multi-schema support
      //
      ps = conn.prepareStatement("SELECT COUNT(1) FROM user_tables WHERE table_name = ?"); 
      ps.setString(1,addressTable); 
      rs = ps.executeQuery(); 

      rs.next();

      if (rs.getInt(1) > 0) {
        // Recorded only if the table exists in the connection's own schema. The key is the
        // upper-cased gcUsername, or conf.dbUser when gcUsername is blank.
        addressTableHash.put(dbUser,addressTable);
      } 

      rs.close(); 
      ps.close(); 
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      log.error(e);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.error(e);
    }
    finally
    {
      // Each close has its own try, so a failure closing one handle does not stop the connection
      // from being released.
      try
      {
        if (rs != null)
          rs.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        log.error(e);
      }
      try
      {
        if (st != null)
          st.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        log.error(e);
      }
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        log.error(e);
      }
      try
      {
        if (conn != null)
          conf.release(conn);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        log.error(e);
      }
    }
  }

  /**
   * The argument goes through the same getCountryCode2 normalisation used at load time. Both an
   * unconvertible input and a code that was not loaded give null.
   */
  public CountryProfile getCountryProfile(String countryCode)
  {
    countryCode = CountryNameTable.getCountryCode2(countryCode);
    if (countryCode == null)
      return null;
    return (CountryProfile) countryProfileHash.get(countryCode);
  }

  /**  
     * @return A supported country array.
     */

  public ArrayList getCountryList()
  {
    // Returns the field itself, so any change the caller makes shows in this object.
    return countryList;
  }

  ///////////////////////////////////////////////////////////////////////////
  //              Set Optional Fuzzy Match Flag
  ///////////////////////////////////////////////////////////////////////////
  private void setUseSoundex(GeocoderConfig conf, CountryProfile profile)
  { 

    PreparedStatement st = null;
    ResultSet rs = null;

    Connection conn= null;

    //restrict the index lookup to the data owner
    //

    String ownername;
    // A blank gcUsername falls back to the profile's DB user. Otherwise the name is upper-cased
    // and a trailing dot is removed, so "demo." becomes "DEMO" to match the owner column.
    if (profile.getGCUsername().length()==0) 
    {
        ownername = profile.getDBUser();
    }
    else
    {
        ownername = profile.getGCUsername().toUpperCase();
        if (ownername.endsWith(".")) { ownername = ownername.substring(0,ownername.length()-1); }
    }

    
    String suffix = (profile.getTableSuffix()).toUpperCase();
    String resultSetSQL = null;
    // A null owner switches to user_indexes, which has no owner column, so the bind positions
    // shift down by one.
    if (ownername!=null) 
    {
        resultSetSQL = "select count(1) from all_indexes where owner=? and index_name in (?,?,?)";
    }
    else 
    {
    resultSetSQL = "select count(1) from user_indexes where index_name in (?,?,?)";
    }

    try
    {
        conn = conf.getConnection();

        st = conn.prepareStatement(resultSetSQL);

        // idx advances with each bind, so the index names land on parameters 2–4 with an owner and
        // on 1–3 without one.
        int idx = 1;
        if (ownername != null)
            st.setString(idx++, ownername);
        st.setString(idx++, "IDX" + suffix + "_ROAD_SETBNSD");
        st.setString(idx++, "IDX" + suffix + "_ROAD_MUNBNSD");
        st.setString(idx++, "IDX" + suffix + "_ROAD_PARBNSD");

        rs = st.executeQuery();

        if (rs.next())
        {
            int cnt = rs.getInt(1);

            if (cnt == 3)
                profile.setUseSoundex(true);
            else
                profile.setUseSoundex(false);
        }
    } 
    catch (Exception e)
    {
        log.error(e);
    }
    finally
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (Exception e)
        {
            log.error(e);
        }
        try
        {
            if (st != null)
                st.close();
        }
        catch (Exception e)
        {
            log.error(e);
        }
        try
        {
            if (conn != null)
                conf.release(conn);
        }
        catch (Exception e)
        {
            log.error(e);
        }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //              Get the SRID for the data for this country
  ///////////////////////////////////////////////////////////////////////////
  private void setSrid(GeocoderConfig conf, CountryProfile profile)
  { 

    PreparedStatement st = null;
    ResultSet rs = null;
    Connection conn= null;

    //look up ALL_SDO_GEOM_METADATA for the data owner
    //

    String ownername;
    if (profile.getGCUsername().length()==0) 
    {
        ownername = profile.getDBUser();
    }
    else
    {
        ownername = profile.getGCUsername().toUpperCase();
        if (ownername.endsWith(".")) { ownername = ownername.substring(0,ownername.length()-1); }
    }

    String tableName = "GC_ROAD_SEGMENT" + (profile.getTableSuffix()).toUpperCase();
    String resultSetSQL = null;
    // A null owner queries user_sdo_geom_metadata, so only the table name is bound.
    if (ownername!=null) 
    {
        resultSetSQL = "select srid from all_sdo_geom_metadata " +
            "where owner=? and table_name=?";
    }
    else 
    {
        resultSetSQL = "select srid from user_sdo_geom_metadata " +
            "where table_name=?";
    }

    try
    {
        conn = conf.getConnection();

        st = conn.prepareStatement(resultSetSQL);

        int idx = 1;
        if (ownername != null)
            st.setString(idx++, ownername);
        st.setString(idx++, tableName);

        rs = st.executeQuery();

        if (rs.next())
            profile.setSrid(rs.getString(1));
    } 
    catch (Exception e)
    {
        log.error(e);
    }
    finally
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (Exception e)
        {
            log.error(e);
        }
        try
        {
            if (st != null)
                st.close();
        }
        catch (Exception e)
        {
            log.error(e);
        }
        try
        {
            if (conn != null)
                conf.release(conn);
        }
        catch (Exception e)
        {
            log.error(e);
        }
    }
  }
}
