/*
 * Drives the map page controller against a local component server that answers both geocoding and
 * map requests. Each page is built from a proxy request whose parameters come from name/value
 * pairs, then rendered. fields() reads a rendered page's centre, marker, corner box, zoom and size
 * back into the pairs its form would post. Every step in the test starts from the geocoded page,
 * so each action is checked against the same box.
 */
package oracle.spatial.elocation.webpage;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.components.ComponentServer;

// the map page controller, one component URL for geocoding and maps, each page built from
// the previous page's fields as a form posts them
class MapPageTest {
  /**
   * Shared by every test, started once and stopped once.
   */
  static ComponentServer components;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port, read back through getPort for the URL.
    components = new ComponentServer(0);
    url = "http://127.0.0.1:" + components.getPort() + "/";
  }

  @AfterAll
  static void stop() {
    components.stop();
  }

  /**
   * The pairs in more are put after those in fields, so a name in both takes the value from more;
   * each array must hold an even number of entries.
   */
  static MapPage page(String[] fields, String... more) {
    Map<String, String> params = new HashMap<>();
    for (String[] kv : new String[][] { fields, more })
      for (int i = 0; i < kv.length; i += 2)
        params.put(kv[i], kv[i + 1]);
    // The proxy answers getParameter from the map and returns null for every other method.
    ServletRequest req = (ServletRequest) Proxy.newProxyInstance(MapPageTest.class.getClassLoader(),
      new Class<?>[] { ServletRequest.class },
      (p, m, args) -> m.getName().equals("getParameter") ? params.get(args[0]) : null);
    MapPage page = new MapPage(req, url, "mvdemo", "us_base", null, null, null, null);
    // Rendering happens before the page is returned, so the getters report this request's result.
    page.renderMap();
    return page;
  }

  // the fields the page's form posts back
  static String[] fields(MapPage page) {
    ElocationMap map = page.getResultMap();
    return new String[] {"centerX", "" + page.getCenterX(), "centerY", "" + page.getCenterY(),
                  "markerX", "" + page.getMarkerX(), "markerY", "" + page.getMarkerY(),
                  "lower_left_X", "" + map.getLowerLeftX(), "lower_left_Y", "" + map.getLowerLeftY(),
                  "upper_right_X", "" + map.getUpperRightX(), "upper_right_Y", "" + map.getUpperRightY(),
                  "zoom_level", "" + page.getZoomLevel(), "width", "" + page.getWidth(), "height", "" + page.getHeight() };
  }

  @Test
  void resolvesAddressThenRecentersZoomsPansResizesAndMovesMarker() {
    // No prior fields plus an address make the page resolve the address, zoomed to level 7.
    MapPage found = page(new String[0], "operation", "MAP_BUTTON", "select", "US", "ad2_name", "Union Station",
                         "ad2_lastline", "Washington, DC");
    assertEquals(MapPage.RESOLVE_ADDRESS, found.getRequestType());
    assertEquals(-77.0063, found.getResultMap().getCenterX(), 1e-9);
    assertEquals(38.8973, found.getMarkerY(), 1e-9);
    assertEquals(7, found.getZoomLevel());
    assertEquals("50 MASSACHUSETTS AVE NE", found.getAddrStreet());
    ElocationMap box = found.getResultMap();

    // a click at 3/4 across and 1/4 down the 400x300 map
    MapPage recentered = page(fields(found), "map.x", "300", "map.y", "75", "mouse_mode", "center");
    // Pixel (300,75) on 400x300 lies 300/400 = 0.75 across and 1 - 75/300 = 0.75 up from the
    // lower-left corner, since pixel rows count down.
    assertEquals(box.getLowerLeftX() + 0.75 * (box.getUpperRightX() - box.getLowerLeftX()),
                 recentered.getResultMap().getCenterX(), 1e-9);
    assertEquals(box.getLowerLeftY() + 0.75 * (box.getUpperRightY() - box.getLowerLeftY()),
                 recentered.getResultMap().getCenterY(), 1e-9);
    // Recentring moves the view but leaves the marker at the geocoded point.
    assertEquals(-77.0063, recentered.getMarkerX(), 1e-9);

    // A click at the centre pixel (200,150) zooms in one level, and the box height becomes
    // level2Size(8).
    MapPage zoomedIn = page(fields(found), "map.x", "200", "map.y", "150", "mouse_mode", "zoomin");
    assertEquals(8, zoomedIn.getZoomLevel());
    assertEquals(MapPage.level2Size(8), zoomedIn.getResultMap().getUpperRightY() - zoomedIn.getResultMap().getLowerLeftY(), 1e-9);

    // Asking for level 12 leaves the page at level 9.
    MapPage zoomed = page(fields(found), "operation", "zoom", "zoom_level", "12");
    assertEquals(9, zoomed.getZoomLevel());

    MapPage panned = page(fields(found), "operation", "panning", "panning", "North");
    // North moves the centre up by 0.4 × 0.02 = 0.008 and leaves x unchanged.
    assertEquals(box.getCenterY() + 0.4 * 0.02, panned.getResultMap().getCenterY(), 1e-9);
    assertEquals(box.getCenterX(), panned.getResultMap().getCenterX(), 1e-9);

    MapPage bigger = page(fields(found), "operation", "increase_size");
    assertEquals(800, bigger.getWidth());
    // Width doubles to 800, and the box spans 0.02 × 800/600 ≈ 0.0267 in x.
    assertEquals(0.02 * 800 / 600, bigger.getResultMap().getUpperRightX() - bigger.getResultMap().getLowerLeftX(), 1e-9);
    assertEquals(400, page(fields(bigger), "operation", "decrease_size").getWidth());

    // Pixel (0,300) is the bottom-left corner, so the marker lands on the box's lower-left point.
    MapPage moved = page(fields(found), "map.x", "0", "map.y", "300", "mouse_mode", "move_icon");
    assertEquals(box.getLowerLeftX(), moved.getMarkerX(), 1e-9);
    assertEquals(box.getLowerLeftY(), moved.getMarkerY(), 1e-9);
  }
}
