package oracle.spatial.elocation.webpage;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.components.ComponentServer;

// E1-E3: the geocoder, mapper and router clients against the component stand-in
class ClientsTest {
  static ComponentServer components;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    components = new ComponentServer(0);
    url = "http://127.0.0.1:" + components.getPort() + "/";
  }

  @AfterAll
  static void stop() {
    components.stop();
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
    assertEquals(1, one.getMatchMode());

    LBSAddress city = new LBSAddress("US", "", "", "Washington, DC");
    GeocodeResult several = geocoder.resolveAddress(city, false);
    assertEquals(5, several.getNumberOfResults());
    assertEquals("UNION STATION", several.getAddress(4).getPlaceName());
    assertEquals(1, geocoder.resolveAddress(city, true).getNumberOfResults());

    assertNull(geocoder.resolveAddress("Atlantis", "", "Springfield", "US"));
  }

  @Test
  void matchModeIsCappedByTheFlags() {
    LBSAddress a = new LBSAddress("US", "", "", "");
    LBSAddress[] one = { a };
    double[] xy = { 0 };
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
    assertEquals(0.02, map.getUpperRightY() - map.getLowerLeftY(), 1e-9);
    assertEquals(0.02 * 400 / 300, map.getUpperRightX() - map.getLowerLeftX(), 1e-9);
    assertEquals(400, ImageIO.read(new URL(map.getMapImageURL())).getWidth());

    ElocationMapper older = new ElocationMapper(url, null, null, "GIF_URL", null, null, null, null);
    ElocationMap zoomed = older.getMap(7, 400, 300, -71.0548, 42.36, -71.0548, 42.36);
    assertEquals(-71.0548, zoomed.getCenterX(), 1e-9);
    assertTrue(zoomed.getMapImageURL().endsWith("format=gif"));
  }

  @Test
  void routesOrSaysWhyNot() {
    ElocationRouter router = new ElocationRouter(url, null, "us_base", "GIF_URL", null, null, null, null);
    RouteResult route = router.getDirection("HIGHWAY", "FASTEST", "White House", "", "Washington, DC",
                                            "Faneuil Hall", "", "Boston, MA");
    assertNull(route.getErrorMessage());
    assertTrue(route.getDistance().matches("3\\d\\d\\.\\d\\d"), route.getDistance());
    assertEquals((int) (Double.parseDouble(route.getDistance()) / 55 * 60), route.getTime(), 1);
    assertEquals(2, route.getNumberOfSegments());
    assertTrue(route.getRouteSegments()[0].endsWith("head northeast"));
    assertTrue(route.getRouteSegments()[1].startsWith("Arrive at FANEUIL HALL"));
    assertTrue(route.getOverviewMapURL().contains("width=400&height=300"));

    // two places of one city, given by name
    assertNull(router.getDirection("LOCAL", "SHORTEST", "White House", "", "Washington, DC",
                                   "Union Station", "", "Washington, DC").getErrorMessage());
    assertTrue(router.getDirection("LOCAL", "SHORTEST", "", "1 Main St", "Atlantis",
                                   "White House", "", "Washington, DC").getErrorMessage()
               .startsWith("Driving direction can not be found!"));
    assertEquals("Start address and end address are the same!",
                 router.getDirection("LOCAL", "SHORTEST", "", "24 Beacon St", "Boston, MA",
                                     "", "24 Beacon St", "Boston, MA").getErrorMessage());
  }
}
