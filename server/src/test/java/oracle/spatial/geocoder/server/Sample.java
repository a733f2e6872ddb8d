package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.geocoder.common.GeocoderAddress;

import stubs.database.Database;

/**
 * The sample on the stand-in database: each user is a schema of its own.
 */
class Sample
{
    /**
     * A new connection as the user, with the tables of gc_tables.sql and the rows of
     * gc_sample.sql in its schema.
     */
    static Connection load (String user) throws Exception
    {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl",
                                                      user, user);
        Database.runScript(conn, Sample.class.getResourceAsStream("gc_tables.sql"));
        Database.runScript(conn, Sample.class.getResourceAsStream("gc_sample.sql"));
        return conn;
    }

    static GeocoderAddress point (String country, double x, double y)
    {
        GeocoderAddress ga = new GeocoderAddress();
        ga.country = country;
        ga.coordinates = new double[] { x, y };
        return ga;
    }
}
