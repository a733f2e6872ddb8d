/*
 * Holds the geocoder's database connection settings and matching parameters. It is built either
 * directly from fuzzy-match values plus an existing connection, or by parsing a configuration XML
 * node. Connections are obtained through getConnection, which uses a container data source name
 * when one is configured and otherwise host, port, SID and credentials. They must be handed back
 * with release. Both paths go through the ConnectionManager chosen in the constructor.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.OracleDriver;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * Configure this package. Requires get*Connection methods
 */

public class GeocoderConfig implements Serializable
{

    /**
     * type defaults to THICK_CLIENT. It becomes THIN_CLIENT only when the root element's type
     * attribute equals "THIN_CLIENT", ignoring case.
     */
    public static final int THICK_CLIENT= 0;
    public static final int THIN_CLIENT= 1;

    public int debug = 0;
    public boolean seedTest=true;

    public String country = null;

    public int type = THICK_CLIENT;

    public String containerDs = null;
    public String dbConnString = null;
    public String dbHost = null;
    public String dbSid = null;
    public String dbMode = null;
    public String dbPort = null;
    public String dbUser = null;
    public String dbPassword = null;
    public String dataSource = null;

    public boolean cacheAdmin = true;
    public boolean cachePostalCode = false;

    /**
     * When read from XML, this is clamped to 30–100: "120" gives 100, "10" gives 30, and a
     * non-number keeps 75. The first constructor stores its argument unclamped.
     */
    public int fuzzyStrDist = 75;
    public int fuzzyLeadingCharMatch = 3;

    public boolean loadDBParserProfiles = false;

    public ConnectionManager connManager = null;

    public XMLNode configXML = null;

    /**
     * Wraps the caller's connection. All other settings, including dbUser, keep their defaults.
     */
    public GeocoderConfig (int fuzzyStrDist, int fuzzyLeadingCharMatch,
                           Connection conn)
    {
        super();

        this.fuzzyStrDist = fuzzyStrDist;
        this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
        connManager = new ConnectionManager(conn);
    } 

    /**
     * Reads the root element, then the required "database" child, then the optional "data_source"
     * and "parameters" children. A missing root or database element throws GeocoderException with
     * severity 50.
     */
    public GeocoderConfig (XMLNode configXML)
    throws GeocoderException, XSLException, IOException, SQLException
    {
        super();

        this.configXML = configXML; 

        GeocoderException ge = null;

        XMLElement xmlE = (XMLElement) configXML;
        if ( xmlE == null )
        {
            ge = new GeocoderException();
            ge.subComponent = "Geocoder Configuration XML";
            ge.severityLevel = 50;
            ge.description = "null element, skip this geocoder";
            throw ge;
        }

        String typeValue = xmlE.getAttribute("type");
        if (typeValue != null && "THIN_CLIENT".equalsIgnoreCase(typeValue)){
           type = THIN_CLIENT;
        }


        xmlE =(XMLElement) configXML.selectSingleNode("database"); 
        if ( xmlE == null )
        {
            ge = new GeocoderException();
            ge.subComponent = "Geocoder Configuration XML";
            ge.severityLevel = 50;
            ge.description = "null JDBC Connection, skip this geocoder";
            throw ge;
        }


        String attrValue = xmlE.getAttribute("load_db_parser_profiles");
        if (attrValue != null && "true".equalsIgnoreCase(attrValue)){
           loadDBParserProfiles = true;
        }
        // Trimmed, and blank is treated as absent. When it is set, mode, host, port, SID, user and
        // password are not read and stay null.
        containerDs = xmlE.getAttribute("container_ds");
        if (containerDs != null) { containerDs = containerDs.trim(); }
        if (containerDs != null && containerDs.length()==0) { containerDs = null; }

        if (containerDs == null)                  
        {
            dbMode = xmlE.getAttribute("mode");
            dbPort = xmlE.getAttribute("port");
            dbHost = xmlE.getAttribute("host");
            dbSid = xmlE.getAttribute("sid");
            dbConnString = getConnStr(xmlE.getAttribute("mode"),
                                      xmlE.getAttribute("host"),
                                      xmlE.getAttribute("port"),
                                      xmlE.getAttribute("sid"));

            dbUser = xmlE.getAttribute("user");
            dbPassword = xmlE.getAttribute("password");

        }
        // A null or "default" mode still yields a URL, so the driver's default connection is used
        // only when getConnStr returns null, which happens for "kprb" or an unknown mode.
        if (containerDs != null || dbConnString != null)
            connManager = new ConnectionManager();    // Get connection from URL
        else
            // Use default connection
            connManager = new ConnectionManager (new OracleDriver().defaultConnection());

        // Read the data source name
        xmlE =(XMLElement) configXML.selectSingleNode("data_source");
        if ( xmlE == null )
            dataSource = "???";
        else
        {
            // Keeps at most the first three characters, upper-cased: "example" becomes "EXA". A
            // missing element gives "???", and a missing name attribute leaves null.
            dataSource = xmlE.getAttribute("name");
            if (dataSource != null)
                dataSource = dataSource.substring(0, Math.min(3, dataSource.length())).toUpperCase();
        }

        xmlE = (XMLElement) configXML.selectSingleNode("parameters");
        if ( xmlE != null )
        { 
            attrValue = xmlE.getAttribute("cache_admin");
            if (attrValue != null) {

                //already true by default
                if ("true".equalsIgnoreCase(attrValue) == false) { cacheAdmin = false; }
            }

            attrValue = xmlE.getAttribute("cache_postcode");
            if (attrValue != null) {

                //already false by default
                if ("true".equalsIgnoreCase(attrValue) == true) cachePostalCode = true;
            }


            // Note - strDist between 30 to 100
            attrValue = xmlE.getAttribute("fuzzy_string_distance");
            if (attrValue != null) {

                try {
                    fuzzyStrDist = Integer.parseInt(attrValue);

                    if (fuzzyStrDist > 100) { fuzzyStrDist = 100; }
                    if (fuzzyStrDist < 30) { fuzzyStrDist = 30; }

                } catch (Exception ex) {
                    //ignore; keep the default
                }
            }

            // Note - leadingChar should be at least 1
            attrValue = xmlE.getAttribute("fuzzy_leading_char_match");
            if (attrValue != null) {

                try {
                    // Values below 1 become 1, so "0" or "-2" gives 1. Unparsable text keeps the
                    // default 3.
                    fuzzyLeadingCharMatch = Integer.parseInt(attrValue);

                    if (fuzzyLeadingCharMatch < 1) { fuzzyLeadingCharMatch = 1; }

                } catch (Exception ex) {
                    //ignore; keep the default
                }
            }

            attrValue = xmlE.getAttribute("debug_level");
            if (attrValue != null) {
                try {
                    // A non-numeric value keeps debug at 0.
                    debug = Integer.parseInt(attrValue);
                } catch (Exception ex) {}
            }

            attrValue = xmlE.getAttribute("seed_test");
            if (attrValue != null) {
                try {
                    // Only "false", in any case, disables the seed test. Any other value enables
                    // it.
                    if(attrValue.toLowerCase().equals("false")) 
                        seedTest=false;
                    else
                        seedTest=true;
                } catch (Exception ex) {}
            }

            // Also honoured on the database element above. Either place can turn it on, and
            // neither can turn it off.
            attrValue = xmlE.getAttribute("load_db_parser_profiles");
            if (attrValue != null && "true".equalsIgnoreCase(attrValue)){
               loadDBParserProfiles = true;
            }

        }
    }

    public boolean isThinClient()
    {
       return (type == THIN_CLIENT);
    }

    protected static String getConnStr (String dbMode, String dbHost,
				      String dbPort, String dbSID)
    {
        if (dbMode == null || dbMode.equals("default"))
            return "jdbc:oracle:oci8:@";
        else if (dbMode.equals("thin"))
            return "jdbc:oracle:thin:@" + dbHost + ":" + dbPort + ":" + dbSID;
        else if (dbMode.equals("oci8") || dbMode.equals("oci"))
            return "jdbc:oracle:oci8:@(DESCRIPTION = " +
                "(ADDRESS_LIST = " +
                "(ADDRESS = " +
                "(PROTOCOL = TCP)" +
                "(HOST = " + dbHost + ")" +
		"(PORT = " + dbPort + ")" +
                ")" +
                ")" +
                "(CONNECT_DATA = " +
                "(SID = " + dbSID + ")" +
                ")" +
                ")";
        else if (dbMode.equals("kprb"))
            return null;
        else 
            return null;
    }


    public Connection getConnection ()
    throws SQLException, NamingException
    {
        // A container data source takes precedence; otherwise the individual connection fields are
        // passed, and these are all null when the XML configured a container.
        if (containerDs != null)
            return connManager.getConnection (containerDs);
        else
        return connManager.getConnection (dbHost, dbPort, dbSid, dbUser,
                	                        dbPassword, dbMode);
    }

    public void release (Connection conn)
    {
        // Callers such as CountryProfileList call this in finally blocks for every connection
        // taken from getConnection.
        connManager.release (conn);
    }

}// GeocoderConfig
