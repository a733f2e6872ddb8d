/*
 * Exercises the WFS servlet at /wfsservlet with HTTP GETs against the shared web app. It checks
 * the capabilities, column schemas, generation of wrapper and feature type schemas, pruning of
 * document-based schemas and the exception report. The query and update helpers reach the database
 * directly, each on its own connection, to read what the servlet stored or to change rows and
 * tables behind its back. One test calls doGet in-process instead, with proxy request and response
 * objects, to capture the output bytes. Tests share the servlet's cache, and some change entries
 * that later requests see.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.DOMParser;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.database.Database;

// the WFS servlet in the servlet web app
class WFSServletTest {
  static Server server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = WebApp.start();
    url = WebApp.url(server, "/wfsservlet");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  static String get(String query) throws Exception {
    // openStream throws IOException on an HTTP error status, so the exception reports must come
    // back with a success status for the bad-request test to read them.
    return new String(new URL(url + "?" + query).openStream().readAllBytes(), "UTF-8");
  }

  static String query(String sql) throws Exception {
    try (Connection conn = Database.connect(null); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      // Returns the first column of the first row, or null when the query finds no rows.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  static void update(String sql) throws Exception {
    try (Connection conn = Database.connect(null); Statement st = conn.createStatement()) {
      st.executeUpdate(sql);
    }
  }

  @Test
  void capabilitiesListTheFeatureTypes() throws Exception {
    String caps = get("request=GetCapabilities&service=WFS&version=1.0.0");
    assertTrue(caps.startsWith("<wfs:WFS_Capabilities"), caps);
    // The Get endpoint listed must equal the URL the test itself requested.
    assertTrue(caps.contains("<wfs:Get onlineResource=\"" + url + "\"/>"), caps);
    for (String name : new String[] { "city:Parks", "doc:Building", "doc:Bridge" })
      assertTrue(caps.contains("<wfs:Name>" + name + "</wfs:Name>"), caps);
  }

  @Test
  void xmlTypeColumnSchema() throws Exception {
    String xsd = get("xmlTypeId=1");
    assertTrue(xsd.contains("targetNamespace=\"http://example.com/parkinfo\""), xsd);
    assertTrue(xsd.contains("<xsd:element name=\"parkInfo\">"), xsd);
  }

  // on the servlet API's own output stream, which writes a string's characters as single bytes
  @Test
  void schemaWithNamesOutsideLatin1IsSentWhole() throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
      + "<xsd:element name=\"Z\u00fcrich\"/><xsd:element name=\"\u6771\u4eac\"/></xsd:schema>"));
    // Registers a schema under column id 9 straight in the servlet's cache, bypassing the
    // database; no other test uses that id.
    Hashtable info = new Hashtable();
    info.put("xmlTypeXsd", parser.getDocument());
    CacheLoader.getCache("WFS").getXMLTypeInfoHt().put(9, info);
    Map<String, String> params = Map.of("xmlTypeId", "9");
    // The request proxy answers getParameter and getParameterNames from params, gives 80 for
    // getServerPort and returns an empty string for every other method.
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0])
        : m.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet())
        : m.getName().equals("getServerPort") ? (Object) 80 : "");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Only the single-byte write is overridden, and OutputStream's array writes call it, so every
    // byte ends up in bytes.
    ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) { bytes.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener listener) { }
    };
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
    new WFSServlet().doGet(req, res);
    // Both names come through intact only if the servlet wrote UTF-8 bytes rather than one byte
    // per character.
    String xsd = bytes.toString("UTF-8");
    assertTrue(xsd.startsWith("<xsd:schema") && xsd.contains("<xsd:element name=\"Z\u00fcrich\"/><xsd:element name=\"\u6771\u4eac\"/>"), xsd);
  }

  @Test
  void requestsRegisterNoFurtherDriver() throws Exception {
    get("xmlTypeId=1");
    // The count is taken after one request, so the second request must not register any further
    // driver.
    int drivers = Collections.list(DriverManager.getDrivers()).size();
    get("xmlTypeId=1");
    assertEquals(drivers, Collections.list(DriverManager.getDrivers()).size());
  }

  @Test
  void wrapperSchemaIsGeneratedOnceAndStoredUntilTheColumnChanges() throws Exception {
    String wrapper = get("xmlTypeWrapperId=1");
    assertTrue(wrapper.contains("<xsd:import namespace=\"http://example.com/parkinfo\" schemaLocation=\"" + url + "?xmlTypeId=1\"/>"), wrapper);
    assertTrue(wrapper.contains("<xsd:element name=\"ft_1_INFO\"><xsd:complexType><xsd:sequence><xsd:element ref=\"col:parkInfo\"/>"), wrapper);
    // The generated wrapper is also stored in the column row; the stored text equals the trimmed
    // answer.
    assertEquals(wrapper.trim(), query("select xsdWrapperDesc from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where id = 1"));

    // Moving the generation time far ahead of the column's update time makes the servlet serve the
    // stored wrapper and leave that timestamp as set.
    update("update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set lastWrapperGenerateTS = TIMESTAMP '2100-01-01 00:00:00' where id = 1");
    assertEquals(wrapper, get("xmlTypeWrapperId=1"));
    assertEquals("2100-01-01 00:00:00", query("select lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where id = 1"));

    // Moving the update time past the generation time makes the servlet regenerate. The content
    // stays the same, but the generation time is rewritten to a current one beginning with "20".
    update("update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set lastUpdateTS = TIMESTAMP '2101-01-01 00:00:00' where id = 1");
    assertEquals(wrapper, get("xmlTypeWrapperId=1"));
    assertTrue(query("select lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where id = 1").startsWith("20"));
  }

  @Test
  void relationalFeatureTypeSchemaIsGeneratedFromItsTableAndRegeneratedAfterAChange() throws Exception {
    String xsd = get("featureTypeId=1");
    assertTrue(xsd.contains("<xsd:element name=\"Parks\" substitutionGroup=\"gml:_Feature\" type=\"city:ParksType\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element name=\"ID\" type=\"xsd:decimal\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element minOccurs=\"0\" name=\"OPENED\" type=\"xsd:dateTime\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element minOccurs=\"0\" name=\"GEOM\" type=\"gml:GeometryPropertyType\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:include schemaLocation=\"" + url + "?xmlTypeWrapperId=1\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element ref=\"city:ft_1_INFO\"/>"), xsd);
    assertEquals(xsd.trim(), query("select DESCRIBEFEATURETYPE from MDSYS.WFS_FeatureType$ where featureTypeId = 1"));

    // Altering the table alone does not trigger regeneration, so the cached schema still comes
    // back.
    update("alter table CITY.PARKS add column VISITORS INTEGER");
    assertEquals(xsd, get("featureTypeId=1"));
    // Pushing the live entry's update timestamp far ahead makes the next request regenerate the
    // schema and pick up the new column.
    Hashtable entry = WFSServlet.cacheManager.getFeatureTypeTable().get("{http://example.com/city}Parks");
    entry.put(CacheConstants.LASTFEATUREUPDATETS, Timestamp.valueOf("2100-01-01 00:00:00"));
    assertTrue(get("featureTypeId=1").contains("<xsd:element minOccurs=\"0\" name=\"VISITORS\" type=\"xsd:integer\"/>"));
  }

  @Test
  void documentBasedSchemasArePrunedToTheAskedFeatureTypes() throws Exception {
    String building = get("featureTypeId=2");
    assertTrue(building.contains("name=\"Building\""), building);
    assertFalse(building.contains("name=\"Bridge\"") || building.contains("name=\"Tunnel\""), building);
    String bridge = get("featureTypeId=3");
    assertTrue(bridge.contains("name=\"Bridge\"") && !bridge.contains("name=\"Building\""), bridge);
    // A comma-separated list of ids asks for both types in one pruned schema.
    String both = get("featureTypeId=2,3");
    assertTrue(both.contains("name=\"Building\"") && both.contains("name=\"Bridge\""), both);
    assertFalse(both.contains("name=\"Tunnel\""), both);
  }

  @Test
  void badRequestsGetTheExceptionReport() throws Exception {
    // An unknown feature type id, an unsupported version and an unknown column id each give the
    // same report.
    for (String query : new String[] { "featureTypeId=99", "request=GetCapabilities&service=WFS&version=2.0.0", "xmlTypeId=7" }) {
      String report = get(query);
      assertTrue(report.startsWith("<ogc:ServiceExceptionReport"), report);
      assertTrue(report.contains("<ogc:ServiceException code=\"WFS-1042\">The request could not be processed"), report);
    }
  }
}
