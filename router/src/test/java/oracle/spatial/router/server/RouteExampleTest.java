/*
 * Reads the route request from route_request.xml and prints it along with its truck fields. It
 * then builds a three-segment response with an eight-point line geometry and writes it as XML with
 * XMLHelper4Router.reverse. The XML is checked for one route element whose step count is 3.
 */
package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.router.util.JSDOGeometry;
import oracle.xml.parser.v2.DOMParser;

import org.junit.jupiter.api.Test;

/**
 * The README's example: a route request read (route_request.xml) and printed, a route response
 * for it written as XML and printed.
 */
public class RouteExampleTest
{
  @Test
  public void readARequestAndWriteItsResponse() throws Exception
  {
    DOMParser parser = new DOMParser();
    // The resource name has no leading slash, so it is looked up in this class's package.
    parser.parse(RouteExampleTest.class.getResourceAsStream("route_request.xml"));
    RouteRequest request = XMLHelper4Router.convert(parser.getDocument());
    System.out.println(request);
    System.out.println("Truck: " + request.truckType + ", " + request.truckWeight + " t, "
      + request.truckHeight + " m high\n");

    // Eight x,y pairs, 16 values, read as 2 dimensions per point, so getNumPoints gives 8.
    double[] ordinates = { -122.395, 37.78, -122.39, 37.78, -122.38, 37.78, -122.38, 37.79, -122.37, 37.79,
                           -122.36, 37.79, -122.36, 37.80, -122.355, 37.80 };
    RouteSegment[] segments = {
      new RouteSegment(1, "Start out east", 1.32, 1.6, null),
      new RouteSegment(2, "Turn left, then right onto the highway", 2.87, 2.4, null),
      new RouteSegment(3, "Turn left, then right to the destination", 1.55, 1.9, null) };
    // 5.74 is the sum of the segments' third arguments (1.32+2.87+1.55), and 5.9 the sum of their
    // fourth (1.6+2.4+1.9).
    RouteResponse response = new RouteResponse(request.id, 3, 5.74, 5.9, segments,
      JSDOGeometry.createLinearLineString(ordinates, 2, 8307), "102 203 309 910 1011 1117 1718");
    // The units are copied from the request so that the response reports them instead of its own
    // defaults.
    response.distanceUnit = request.distanceUnit;
    response.timeUnit = request.timeUnit;
    String xml = XMLHelper4Router.reverse(response);
    System.out.println(xml);
    // The step count written must equal the 3 passed to the constructor.
    assertEquals(1, Xml.parse(xml).selectNodes("/route_response/route[@step_count='3']").getLength());
  }
}
