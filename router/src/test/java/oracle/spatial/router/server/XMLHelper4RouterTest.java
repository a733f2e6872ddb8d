/*
 * Checks XMLHelper4Router in both directions: XML route requests read into RouteRequest objects,
 * and RouteResponse objects written back as XML. One test runs a local HTTP server that parses the
 * request posted by ElocationRouter and answers with a fixed two-segment route, so the client and
 * server sides are checked together. Other tests check unit conversion and defaults, one RSE code
 * per malformed input, geometry and edge ids in the response, and the rounding of printed
 * distances. The location helper builds the pre_geocoded_location XML used here and by the batch
 * test.
 */
package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

import oracle.spatial.elocation.webpage.ElocationRouter;
import oracle.spatial.elocation.webpage.RouteResult;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

/**
 * Route requests read and route responses written, as elocation's client sends and reads
 * them.
 */
public class XMLHelper4RouterTest
{
  /** The route server's part: the posted request read, a route of two segments written back. */
  @Test
  public void elocationRouterGetsTheRouteOfItsRequest() throws Exception
  {
    // A one-element array, because the handler lambda cannot assign a local variable; it hands the
    // parsed request to the assertions.
    final RouteRequest[] received = new RouteRequest[1];
    // Port 0 lets the system pick a free port on the loopback address; the client reads it back
    // through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      // The body is a form post of "xml_request=" followed by the URL-encoded XML, so the prefix
      // is cut off before decoding.
      String xml = URLDecoder.decode(body.substring("xml_request=".length()), "UTF-8");
      byte[] reply;
      try
      {
        received[0] = XMLHelper4Router.convert(Xml.parse(xml));
        RouteSegment[] segments = {
          new RouteSegment(1, "Start out on 5TH AVE", 0.6, 2.0, null),
          new RouteSegment(2, "Turn LEFT onto BROADWAY", 1.4, 5.5, null) };
        // The reply echoes the request's id, with 2 segments, distance 2.0 and time 7.5.
        reply = XMLHelper4Router.reverse(new RouteResponse(received[0].id, 2, 2.0, 7.5, segments))
          .getBytes("UTF-8");
      } catch (Exception e)
      {
        // Any failure is sent back as the reply text, so the client still gets an answer.
        reply = e.toString().getBytes("UTF-8");
      }
      // The length must be known before the body is written; status 200 is sent even for the
      // failure text.
      exchange.sendResponseHeaders(200, reply.length);
      OutputStream out = exchange.getResponseBody();
      out.write(reply);
      // Closing the body stream ends the exchange.
      out.close();
    });
    server.start();
    try
    {
      ElocationRouter router = new ElocationRouter("http://127.0.0.1:" + server.getAddress().getPort() + "/",
        null, "us_base", "GIF_URL", null, null, null, null);
      RouteResult route = router.getDirection("highway", "fastest", "", "350 5th Ave",
        "New York, NY 10118", "City Hall", "", "New York, NY");

      RouteRequest request = received[0];
      // Empty parts are skipped when the address is printed, so the missing start name leaves no
      // leading comma.
      assertEquals("350 5TH AVE, NEW YORK, NY 10118", request.startLocation.toString());
      assertEquals("CITY HALL, NEW YORK, NY", request.endLocation.toString());
      // mile comes out although no distance unit is passed to getDirection.
      assertEquals("highway/fastest/mile", request.roadPreference + "/" + request.routePreference
        + "/" + request.distanceUnit);
      assertEquals(null, route.getErrorMessage());
      // The distance 2.0 set in the server's RouteResponse, as the client reads it.
      assertEquals("2.0", route.getDistance());
      assertEquals(2, route.getNumberOfSegments());
      assertEquals("Turn LEFT onto BROADWAY", route.getRouteSegments()[1]);
    } finally
    {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void preGeocodedTruckRequestIsConvertedToMetricUnits() throws Exception
  {
    // The flag is matched in any case (TRUE here), and the end side " L " carries spaces.
    RouteRequest rr = XMLHelper4Router.convert(Xml.parse(
      "<route_request id=\"7\" pre_geocoded_locations=\"TRUE\" vehicle_type=\"truck\" truck_type=\"Trailer\""
      + " truck_height=\"13.5\" truck_weight=\"40\" truck_length=\"20\" length_unit=\"metric\" language=\"French\">"
      + location("start", "1", "102", "0.5", "R") + location("end", "2", "1718", "1", " L ")
      + "</route_request>"));
    assertEquals(7, rr.id);
    assertEquals("1: edge 102 at 0.5 on side R", rr.startLocation.toString());
    // The side is trimmed to the single char 'L'.
    assertEquals('L', rr.endLocation.getSide());
    // truck_type "Trailer" comes back in lower case.
    assertEquals("truck trailer", rr.vehicleType + " " + rr.truckType);
    // With length_unit metric, the height and length are kept as given.
    assertEquals(13.5f, rr.truckHeight, 1e-5);
    assertEquals(20f, rr.truckLength, 1e-5);
    // No weight_unit is given, so the weight is scaled: 40 × 0.9071847 ≈ 36.287.
    assertEquals(40 * 0.9071847f, rr.truckWeight, 1e-4);
    // language="French" maps to Locale.FRENCH.
    assertEquals(Locale.FRENCH, rr.language);
    // Defaults of what is not given.
    assertEquals("shortest highway medium mile minute", rr.routePreference + " " + rr.roadPreference
      + " " + rr.drivingDirectionsDetail + " " + rr.distanceUnit + " " + rr.timeUnit);
    // Detailed geometry is on by default, while directions, route geometry and segment geometry
    // are off.
    assertTrue(rr.returnDetailedGeometry);
    assertFalse(rr.returnDrivingDirections || rr.returnRouteGeometry || rr.returnSegmentGeometry);

    rr = XMLHelper4Router.convert(Xml.parse("<route_request id=\"8\" vehicle_type=\"truck\" truck_height=\"13.5\""
      + " weight_unit=\"metric\" truck_weight=\"40\" pre_geocoded_locations=\"true\">"
      + location("start", "1", "102", "0", "R") + location("end", "2", "1718", "1", "L") + "</route_request>"));
    // Without length_unit the height is scaled by 0.3048, so 13.5 becomes 4.1148; with weight_unit
    // metric the weight of 40 stays.
    assertEquals(13.5f * 0.3048f, rr.truckHeight, 1e-5);
    assertEquals(40f, rr.truckWeight, 1e-5);
  }

  @Test
  public void eachMalformedPartIsReportedWithItsCode() throws Exception
  {
    String locations = location("start", "1", "102", "0.5", "R") + location("end", "2", "1718", "1", "L");
    // Each row gives the expected code, the attributes of route_request, and its child elements.
    // Each row differs from a valid request in one place: no id, id 1.5, route_preference scenic,
    // truck_type bus, truck_weight 0, truck_height abc, a second end location, location id x, edge
    // e102, percent 1.5 (above 1), side r in lower case, or a blank input_location id.
    String[][] cases = {
      { "RSE-0115", "pre_geocoded_locations=\"true\"", locations },
      { "RSE-0116", "id=\"1.5\" pre_geocoded_locations=\"true\"", locations },
      { "RSE-0117", "id=\"1\" route_preference=\"scenic\" pre_geocoded_locations=\"true\"", locations },
      { "RSE-0146", "id=\"1\" vehicle_type=\"truck\" truck_type=\"bus\" pre_geocoded_locations=\"true\"", locations },
      { "RSE-0150", "id=\"1\" vehicle_type=\"truck\" truck_weight=\"0\" pre_geocoded_locations=\"true\"", locations },
      { "RSE-0147", "id=\"1\" vehicle_type=\"truck\" truck_height=\"abc\" pre_geocoded_locations=\"true\"", locations },
      { "RSE-0126", "id=\"1\" pre_geocoded_locations=\"true\"", locations + location("end", "3", "1", "0", "R") },
      { "RSE-0129", "id=\"1\" pre_geocoded_locations=\"true\"", location("start", "x", "102", "0.5", "R") },
      { "RSE-0132", "id=\"1\" pre_geocoded_locations=\"true\"", location("start", "1", "e102", "0.5", "R") },
      { "RSE-0136", "id=\"1\" pre_geocoded_locations=\"true\"", location("start", "1", "102", "1.5", "R") },
      { "RSE-0140", "id=\"1\" pre_geocoded_locations=\"true\"", location("start", "1", "102", "0.5", "r") },
      { "RSE-0127", "id=\"1\"", "<start_location><input_location id=\" \"/></start_location>" } };
    for (String[] c : cases)
    {
      // The loop variable is effectively final, so the lambda can use it.
      RouteServerException e = assertThrows(RouteServerException.class, () ->
        XMLHelper4Router.convert(Xml.parse("<route_request " + c[1] + ">" + c[2] + "</route_request>")));
      // The failure message includes the actual message, so a wrong code shows which one came
      // instead.
      assertTrue(e.getMessage().startsWith("[" + c[0] + ":"), c[0] + " expected: " + e.getMessage());
    }
  }

  @Test
  public void responseCarriesGeometryEdgeIdsAndSubSegments() throws Exception
  {
    // A two-point line in two dimensions with SRID 8307, used for both the route and its segment.
    JSDOGeometry line = JSDOGeometry.createLinearLineString(new double[] { -122.4, 37.78, -122.39, 37.78 }, 2, 8307);
    RouteSegment[] subSegments = { new RouteSegment(1, "Keep right", 0.1, 0.2, null) };
    // The trailing null segment is left out of the XML, so only one segment element is found.
    RouteSegment[] segments = {
      new RouteSegment(1, "Head east", 0.5, 1.0, line, "102 203", subSegments), null };
    // id 3 with two segments counted, distance 0.5 and time 1.0, plus route geometry and edge ids.
    RouteResponse response = new RouteResponse(3, 2, 0.5, 1.0, segments, line, "102 203");
    String text = XMLHelper4Router.reverse(response);
    // The text starts with the XML declaration and a version comment.
    assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!-- Oracle Routeserver version "));

    XMLDocument doc = Xml.parse(text);
    // Coordinates are written as x,y pairs joined by spaces, with a space at each end.
    assertEquals(" -122.4,37.78 -122.39,37.78 ",
      doc.selectSingleNode("/route_response/route/route_geometry/LineString/coordinates").getTextContent());
    assertEquals("102 203", doc.selectSingleNode("/route_response/route/route_edge_ids/edge_ids").getTextContent());
    assertEquals(1, doc.selectNodes("/route_response/route/segment").getLength());
    assertEquals("102 203",
      doc.selectSingleNode("/route_response/route/segment/segment_edge_ids/edge_ids").getTextContent());
    assertEquals(" -122.4,37.78 -122.39,37.78 ",
      doc.selectSingleNode("/route_response/route/segment/segment_geometry/LineString/coordinates").getTextContent());
    // The sub-segment is nested as a segment inside its segment, with its instruction as an
    // attribute.
    assertEquals("Keep right", ((org.w3c.dom.Element) doc.selectSingleNode("/route_response/route/segment/segment"))
      .getAttribute("instruction"));
  }

  @Test
  public void distancesArePrintedRoundedToOneDecimal()
  {
    // 0.96 is printed as 1.0.
    assertTrue(new RouteSegment(1, "Head east", 0.96, 1.0, null).toString("mile", "minute")
      .contains("(Distance: 1.0 mile)"));
    // 1.96 miles prints as 2.0, and a time of 2.0 prints as "2 minutes".
    assertTrue(new RouteResponse(1, 0, 1.96, 2.0).toString().startsWith("RouteResponse 1: 2.0 miles in 2 minutes"));
  }

  /**
   * Builds a start_location or end_location holding a pre_geocoded_location. Values are inserted
   * as given, so malformed ones can be tested; the batch test uses it too.
   */
  static String location(String end, String id, String edge, String percent, String side)
  {
    return "<" + end + "_location><pre_geocoded_location id=\"" + id + "\"><edge_id>" + edge + "</edge_id><percent>"
      + percent + "</percent><side>" + side + "</side></pre_geocoded_location></" + end + "_location>";
  }
}
