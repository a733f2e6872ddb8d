/*
 * Looks up the time zone for an address's point and stores it on the address. setTimeZone runs a
 * spatial query against gc_timezone, taking its connection from the profile's configuration, and
 * passes the first matching tz and offset values to GeocoderAddress.setTimeZone. Errors become a
 * GeocoderException thrown after the resources are released.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.util.Logger;

public class TimeZone {
    
    final private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.TimeZone");
    
    CountryProfile countryProfile = null;
    /**
     * Fixed SRID placed in the query point for every lookup.
     */
    String         srid = "8307";
    
    public  TimeZone( CountryProfile cp){
        this.countryProfile = cp;
    }
    
    /**
     * Matches zones whose geometry contains or covers the point. Only the first row is read; with
     * no match both values stay empty strings, which are still passed to the address.
     */
    public void setTimeZone( GeocoderAddress ga ) throws GeocoderException{
    
        Connection conn = null;
        String     query = "select tz, offset from gc_timezone a where " 
                         + "sdo_relate(a.geom, MDSYS.SDO_GEOMETRY(2001,"+srid+",MDSYS.SDO_POINT_TYPE(" 
                         + ga.coordinates[0]
                         +"," + ga.coordinates[1]+ ", NULL),NULL,NULL), 'mask=CONTAINS+COVERS')='TRUE'";
        Statement  stmt = null;
        ResultSet  rs = null;
        GeocoderException errorException = null;
        String timezone = "";
        String offset   = "";
        try {
            conn = countryProfile.getConfig().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery( query );
            if( rs.next() ) {
                timezone = rs.getString(1);
                offset   = rs.getString(2);
            } 
        } catch( Exception ex ) {
            // Wraps the failure with severity 60 and the cause's message; it is thrown from the
            // finally block after cleanup, so ga is not updated.
            errorException = new GeocoderException();
            errorException.subComponent  = "TimeZone.getTimeZone";
            errorException.severityLevel = 60;
            errorException.description   = ex.getMessage();
        }finally {
//          close query resource
          if (rs != null) {
              try {
                  rs.close();
                  rs = null;
              } catch (Exception ex) {
                  log.error(ex);
              }
          }
          if (stmt != null) {
              try {
                  stmt.close();
                  stmt = null;
              } catch (Exception ex) {
                  log.error(ex);
              }
          }
          if (conn != null) {
              try {
                  countryProfile.getConfig().release(conn);
                  conn = null;
              } catch (Exception ex) {
                  log.error(ex);
              }
          }
          if (errorException!=null) throw errorException;
      }

          ga.setTimeZone(timezone, offset);
      } 
}
