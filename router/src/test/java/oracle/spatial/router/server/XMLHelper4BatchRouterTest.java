/*
 * Feeds XMLHelper4BatchRouter the XML of a batch request and checks the BatchRouteRequest it
 * builds. It then builds a BatchRouteResponse by hand and checks the XML written for it. Requests
 * are parsed with Xml.parse first, and pre-geocoded locations come from
 * XMLHelper4RouterTest.location. Both directions are also checked for the RSE code their
 * exceptions carry.
 */
package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Batch route requests read and batch route responses written.
 */
public class XMLHelper4BatchRouterTest
{
  @Test
  public void batchRequestReadsEveryEndLocation() throws Exception
  {
    // Three locations given as us_form1 addresses: the start has only street and lastline, and the
    // first end has only a name.
    BatchRouteRequest request = XMLHelper4BatchRouter.convert(Xml.parse(
      "<batch_route_request id=\"42\" cutoff_distance=\"25\" sort_by_distance=\"true\" distance_unit=\"km\">"
      + "<start_location><input_location id=\"1\"><input_address><us_form1 street=\"350 5th Ave\""
      + " lastline=\"New York, NY\"/></input_address></input_location></start_location>"
      + "<end_location><input_location id=\"2\"><input_address><us_form1 name=\"City Hall\""
      + " lastline=\"New York, NY\"/></input_address></input_location></end_location>"
      + "<end_location><input_location id=\"3\"><input_address><us_form1 street=\"1 Main St\""
      + " lastline=\"Hoboken, NJ 07030\"/></input_address></input_location></end_location>"
      + "</batch_route_request>"));
    assertEquals(42, request.id);
    assertEquals(25.0, request.cutoffDistance);
    // Parts are upper-cased and joined with ", ", so "350 5th Ave" and "New York, NY" give "350
    // 5TH AVE, NEW YORK, NY".
    assertEquals("350 5TH AVE, NEW YORK, NY", request.startLocation.toString());
    // Each end_location element becomes one entry, in document order.
    assertEquals(2, request.endLocations.length);
    assertEquals("1 MAIN ST, HOBOKEN, NJ 07030", request.endLocations[1].toString());
    // Only distance_unit is given here; the other four come out as shortest, highway, minute and
    // auto.
    assertEquals("km shortest highway minute auto", request.distanceUnit + " " + request.routePreference + " "
      + request.roadPreference + " " + request.timeUnit + " " + request.vehicleType);

    // A start location with no end location is rejected with RSE-0112.
    RouteServerException e = assertThrows(RouteServerException.class, () -> XMLHelper4BatchRouter.convert(
      Xml.parse("<batch_route_request id=\"42\" pre_geocoded_locations=\"true\">"
        + XMLHelper4RouterTest.location("start", "1", "102", "0.5", "R") + "</batch_route_request>")));
    assertTrue(e.getMessage().startsWith("[RSE-0112:"));

    // With both locations present, a non-numeric truck_height gives RSE-0147.
    e = assertThrows(RouteServerException.class, () -> XMLHelper4BatchRouter.convert(Xml.parse(
      "<batch_route_request id=\"42\" pre_geocoded_locations=\"true\" vehicle_type=\"truck\" truck_height=\"abc\">"
        + XMLHelper4RouterTest.location("start", "1", "102", "0.5", "R")
        + XMLHelper4RouterTest.location("end", "2", "1718", "1", "L") + "</batch_route_request>")));
    assertTrue(e.getMessage().startsWith("[RSE-0147:"));
  }

  @Test
  public void batchResponseHasARouteOrAnErrorPerEndLocation() throws Exception
  {
    BatchRouteResponse response = new BatchRouteResponse();
    response.id = 42;
    response.distanceUnit = "km";
    // One result with error code 0 and two with non-zero codes.
    response.resultArray = new BatchRouteResponse.RouteResult[] { result(2, 0, 3.5, 6.0), result(3, 21, 0, 0),
                                                                  result(4, 2, 0, 0) };
    XMLDocument doc = Xml.parse(XMLHelper4BatchRouter.reverse(response));
    // Only the result with error code 0 is written as a route element, carrying its distance and
    // time.
    Element route = (Element) doc.selectSingleNode("/batch_route_response[@id='42']/route");
    // time_unit is never set on the response here, yet it comes out as minute.
    assertEquals("2 3.5 km 6.0 minute", route.getAttribute("id") + " " + route.getAttribute("distance") + " "
      + route.getAttribute("distance_unit") + " " + route.getAttribute("time") + " " + route.getAttribute("time_unit"));
    Element error = (Element) doc.selectNodes("/batch_route_response/router_error").item(0);
    // Error code 21 is written with the message "route could not be computed".
    assertEquals("3 21 route could not be computed", error.getAttribute("id") + " "
      + error.getAttribute("error_code") + " " + error.getAttribute("error_msg"));
    // Each non-zero error code gives its own router_error, so codes 21 and 2 give two.
    assertEquals(2, doc.selectNodes("/batch_route_response/router_error").getLength());

    // Error code 5 makes reverse throw RSE-0114 instead of writing the response.
    response.resultArray[1].errorCode = 5;
    RouteServerException e = assertThrows(RouteServerException.class, () -> XMLHelper4BatchRouter.reverse(response));
    assertTrue(e.getMessage().startsWith("[RSE-0114:"));
  }

  /**
   * Builds one result of the response from its four fields.
   */
  private static BatchRouteResponse.RouteResult result(long id, int errorCode, double distance, double time)
  {
    BatchRouteResponse.RouteResult result = new BatchRouteResponse.RouteResult();
    result.id = id;
    result.errorCode = errorCode;
    result.distance = distance;
    result.time = time;
    return result;
  }
}
