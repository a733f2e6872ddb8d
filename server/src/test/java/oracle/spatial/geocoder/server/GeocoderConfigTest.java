/*
 * Tests GeocoderConfig built from an XML geocoder element and built around an open JDBC
 * connection. From XML it derives the thin JDBC URL, the data source code and the parameters, and
 * pulls the fuzzy values that are out of range back into range. Connections it hands out are fresh
 * sessions that release closes. A config around a given connection returns that connection and
 * leaves it open, and a config with no database element fails with a GeocoderException.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLNode;

import org.junit.jupiter.api.Test;

/**
 * A configuration read from XML or built around an open connection, and its connections.
 */
public class GeocoderConfigTest
{
    /**
     * Parses the XML text and returns its root element, the form the GeocoderConfig constructor
     * takes.
     */
    private static XMLNode parse (String xml) throws Exception
    {
        DOMParser parser = new DOMParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (XMLNode) parser.getDocument().getDocumentElement();
    }

    private static String schema (Connection conn) throws Exception
    {
        // Reads the schema of the session, which shows which user the connection logged in as.
        ResultSet rs = conn.createStatement().executeQuery("select current_schema from dual");
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void readFromXmlAndGetConnections () throws Exception
    {
        GeocoderConfig cfg = new GeocoderConfig(parse(
            "<geocoder type='thin_client'>"
            + "<database mode='thin' host='db.example.com' port='1521' sid='orcl' user='gcuser'"
            + " password='secret'/>"
            + "<data_source name='sample'/>"
            + "<parameters cache_admin='false' cache_postcode='true' fuzzy_string_distance='120'"
            + " fuzzy_leading_char_match='0' debug_level='2' seed_test='FALSE'/>"
            + "</geocoder>"));
        assertTrue(cfg.isThinClient());
        assertEquals("jdbc:oracle:thin:@db.example.com:1521:orcl", cfg.dbConnString);
        // The data source name 'sample' is kept as its first three letters in upper case.
        assertEquals("SAM", cfg.dataSource);
        assertFalse(cfg.cacheAdmin);
        assertTrue(cfg.cachePostalCode);
        // fuzzy_string_distance 120 is capped at 100, and fuzzy_leading_char_match 0 is raised to
        // 1.
        assertEquals(100, cfg.fuzzyStrDist);
        assertEquals(1, cfg.fuzzyLeadingCharMatch);
        assertEquals(2, cfg.debug);
        // seed_test written in upper case still reads as false.
        assertFalse(cfg.seedTest);

        // Each connection is a new session of the configured user; release closes it.
        Connection conn = cfg.getConnection();
        assertEquals("GCUSER", schema(conn));
        cfg.release(conn);
        assertTrue(conn.isClosed());
    }

    @Test
    public void aroundAnOpenConnection () throws Exception
    {
        Connection conn = Sample.load("open_connection");
        GeocoderConfig cfg = new GeocoderConfig(80, 2, conn);
        // The config returns the caller's own connection, and release leaves it open because the
        // caller still owns it.
        assertSame(conn, cfg.getConnection());
        cfg.release(conn);
        assertFalse(conn.isClosed());

        // The in-database mode uses the driver's default connection.
        cfg = new GeocoderConfig(parse("<geocoder><database mode='kprb'/></geocoder>"));
        // In kprb mode no URL is built, and every call returns one shared connection object.
        assertEquals(null, cfg.dbConnString);
        assertSame(cfg.getConnection(), cfg.getConnection());
        conn.close();
    }

    @Test
    public void withoutDatabaseElement () throws Exception
    {
        GeocoderException e = assertThrows(GeocoderException.class,
            () -> new GeocoderConfig(parse("<geocoder/>")));
        // Without a database element there is no connection to use, so construction fails with
        // severity 50.
        assertEquals(50, e.severityLevel);
        assertEquals("null JDBC Connection, skip this geocoder", e.description);
    }
}
