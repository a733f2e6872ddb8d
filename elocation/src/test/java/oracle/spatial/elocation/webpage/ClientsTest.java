/*
 * Tests the geocoder, mapper and router clients against a local component server. A second HTTP
 * server answers every post with one fixed reply; it supplies replies the tests need to control,
 * such as UTF-8 text and empty or missing map boxes. The tests cover one and several geocode
 * matches, no match, match modes capped by the match flags, map bounds derived from scale and
 * size, and route results and error messages.
 */
package oracle.spatial.elocation.webpage;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.components.ComponentServer;

// the geocoder, mapper and router clients against the component stand-in
class ClientsTest {
  static ComponentServer components;
  static String url;
  static HttpServer fixed;
  /**
   * The handler reads this field at request time, so the last answering call decides what every
   * later post to fixed receives.
   */
  static String reply;

  @BeforeAll
  static void start() throws Exception {
    components = new ComponentServer(0);
    url = "http://127.0.0.1:" + components.getPort() + "/";
    fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    fixed.createContext("/", ex -> {
      // The posted request is read through and ignored.
      ex.getRequestBody().readAllBytes();
      // The declared length is the UTF-8 byte count, not the character count; an Ñ takes two
      // bytes.
      byte[] b = reply.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    fixed.start();
  }

  @AfterAll
  static void stop() {
    components.stop();
    fixed.stop(0);
  }

  // the URL of a server that answers every post with this reply
  static String answering(String xml) {
    reply = xml;
    // The URL stays the same for every reply; only the shared reply text changes.
    return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
  }

  @Test
  void geocodesOneSeveralAndNoMatch() {
    ElocationGeocoder geocoder = new ElocationGeocoder(url, null, null, null, null);
    GeocodeResult one = geocoder.resolveAddress("", "1600 Pennsylvania Avenue", "Washington, DC", "US");
    assertEquals(1, one.getNumberOfResults());
    assertEquals(-77.0365, one.getCenterX(), 1e-9);
    assertEquals(38.8977, one.getCenterY(), 1e-9);
    assertEquals("1600 PENNSYLVANIA AVE NW", one.getAddress().getStreetAddress());
    assertEquals("WASHINGTON,DC 20500", one.getAddress().getLastLineAddress());
    // A single match at the given address reports match mode 1.
    assertEquals(1, one.getMatchMode());

    LBSAddress city = new LBSAddress("US", "", "", "Washington, DC");
    // With false, all five candidates for the city come back; with true (878), only one.
    GeocodeResult several = geocoder.resolveAddress(city, false);
    assertEquals(5, several.getNumberOfResults());
    // Indexes start at 0, so 4 is the fifth candidate.
    assertEquals("UNION STATION", several.getAddress(4).getPlaceName());
    assertEquals(1, geocoder.resolveAddress(city, true).getNumberOfResults());

    // No match gives null, not an empty result.
    assertNull(geocoder.resolveAddress("Atlantis", "", "Springfield", "US"));

    // quotes in a field stay text of the request
    assertEquals("WHITE HOUSE", geocoder.resolveAddress("\"White House\"", "", "Washington, DC", "US")
                                        .getAddress().getPlaceName());
    // a reply in UTF-8 with an accented name
    GeocodeResult accented = new ElocationGeocoder(answering("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<geocode_response><geocode><match longitude=\"-105.24\" latitude=\"38.44\" match_code=\"1\""
      + " error_message=\"????#ENUT?\"><output_address name=\"\" house_number=\"1\" street=\"MAIN ST\""
      + " builtup_area=\"CA\u00d1ON CITY\" order1_area=\"CO\" postal_code=\"81212\"/></match></geocode>"
      + "</geocode_response>"), null, null, null, null).resolveAddress("", "1 Main St", "Canon City, CO", "US");
    // The last line is built as builtup_area, then a comma, order1_area, a space and postal_code;
    // the Ñ must survive the UTF-8 decoding.
    assertEquals("CA\u00d1ON CITY,CO 81212", accented.getAddress().getLastLineAddress());
  }

  @Test
  void matchModeIsCappedByTheFlags() {
    LBSAddress a = new LBSAddress("US", "", "", "");
    LBSAddress[] one = { a };
    // One single-element array serves as both the x and the y coordinates.
    double[] xy = { 0 };
    // With the same match code 12, the mode reported depends only on the flag string: 1, 2 and 3
    // for the first three, and 12 unchanged for the last.
    assertEquals(1, new GeocodeResult(a, one, xy, xy, new int[] { 12 }, new String[] { "????#ENUT?" }).getMatchMode());
    assertEquals(2, new GeocodeResult(a, one, xy, xy, new int[] { 12 }, new String[] { "????#EN??" }).getMatchMode());
    assertEquals(3, new GeocodeResult(a, one, xy, xy, new int[] { 12 }, new String[] { "?????EN??" }).getMatchMode());
    assertEquals(12, new GeocodeResult(a, one, xy, xy, new int[] { 12 }, new String[] { "???????UT?" }).getMatchMode());
  }

  @Test
  void mapsWithAndWithoutDataSource() throws Exception {
    ElocationMapper mapper = new ElocationMapper(url, "mvdemo", null, "PNG_URL", null, null, null, null);
    ElocationMap map = mapper.getMap(0.02, 400, 300, -77.0365, 38.8977, -77.0365, 38.8977);
    assertEquals(-77.0365, map.getCenterX(), 1e-9);
    assertEquals(38.8977, map.getCenterY(), 1e-9);
    // The box's height equals the first argument, 0.02.
    assertEquals(0.02, map.getUpperRightY() - map.getLowerLeftY(), 1e-9);
    // The width follows the image's aspect ratio: 0.02 * 400 / 300 = 0.02667.
    assertEquals(0.02 * 400 / 300, map.getUpperRightX() - map.getLowerLeftX(), 1e-9);
    // Fetching the image confirms it is 400 pixels wide.
    assertEquals(400, ImageIO.read(new URL(map.getMapImageURL())).getWidth());

    ElocationMapper older = new ElocationMapper(url, null, null, "GIF_URL", null, null, null, null);
    ElocationMap zoomed = older.getMap(7, 400, 300, -71.0548, 42.36, -71.0548, 42.36);
    assertEquals(-71.0548, zoomed.getCenterX(), 1e-9);
    // The GIF_URL format shows up in the image URL as format=gif.
    assertTrue(zoomed.getMapImageURL().endsWith("format=gif"));

    // a reply whose box is empty, or missing, gives the image with zero coordinates
    for (String box : new String[] { "<box><coordinates/></box>", "" }) {
      ElocationMapper plain = new ElocationMapper(answering("<map_response><map_image><map_content url=\"http://x/m.gif\"/>"
        + box + "</map_image></map_response>"), "mvdemo", null, "GIF_URL", null, null, null, null);
      ElocationMap unboxed = plain.getMap(0.02, 400, 300, -77.0365, 38.8977, -77.0365, 38.8977);
      assertEquals("http://x/m.gif", unboxed.getMapImageURL());
      // With no usable coordinates, the corner values stay 0.0 while the image URL is still
      // returned.
      assertEquals(0.0, unboxed.getUpperRightX());
    }
  }

  @Test
  void routesOrSaysWhyNot() {
    ElocationRouter router = new ElocationRouter(url, null, "us_base", "GIF_URL", null, null, null, null);
    RouteResult route = router.getDirection("HIGHWAY", "FASTEST", "White House", "", "Washington, DC",
                                            "Faneuil Hall", "", "Boston, MA");
    assertNull(route.getErrorMessage());
    // The distance comes as a string with two decimals, in the 300s.
    assertTrue(route.getDistance().matches("3\\d\\d\\.\\d\\d"), route.getDistance());
    // The time in minutes matches the distance at 55 per hour, within 1; for example, 330.00 gives
    // 330 / 55 * 60 = 360.
    assertEquals((int) (Double.parseDouble(route.getDistance()) / 55 * 60), route.getTime(), 1);
    assertEquals(2, route.getNumberOfSegments());
    assertTrue(route.getRouteSegments()[0].endsWith("head northeast"));
    assertTrue(route.getRouteSegments()[1].startsWith("Arrive at FANEUIL HALL"));
    // The overview map is requested at 400 by 300.
    assertTrue(route.getOverviewMapURL().contains("width=400&height=300"));

    // two places of one city, given by name
    assertNull(router.getDirection("LOCAL", "SHORTEST", "White House", "", "Washington, DC",
                                   "Union Station", "", "Washington, DC").getErrorMessage());
    // A start address that cannot be found gives an error message, not an exception.
    assertTrue(router.getDirection("LOCAL", "SHORTEST", "", "1 Main St", "Atlantis",
                                   "White House", "", "Washington, DC").getErrorMessage()
               .startsWith("Driving direction can not be found!"));
    // Identical start and end addresses are rejected with this exact message.
    assertEquals("Start address and end address are the same!",
                 router.getDirection("LOCAL", "SHORTEST", "", "24 Beacon St", "Boston, MA",
                                     "", "24 Beacon St", "Boston, MA").getErrorMessage());
    // a router address without its scheme
    ElocationRouter unreachable = new ElocationRouter("127.0.0.1:" + components.getPort() + "/", null, "us_base",
                                                      "GIF_URL", null, null, null, null);
    // Without a scheme the request cannot be sent, and getDirection reports this through its error
    // message instead of throwing.
    assertTrue(unreachable.getDirection("LOCAL", "SHORTEST", "White House", "", "Washington, DC", "Union Station", "",
                                        "Washington, DC").getErrorMessage()
               .startsWith("Elocation encountered internal error!"));
  }
}
