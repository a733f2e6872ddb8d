/*
 * Checks two static helpers: turning a screen pixel into map coordinates, and blanking input that
 * carries script markup.
 */
package oracle.spatial.elocation.webpage;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// pixel to coordinates, and the script filter
class ElocationUtilTest {
  @Test
  void turnsPixelsIntoCoordinates() {
    // With a box from (0,0) to (4,3) drawn at 400x300, pixel (100,75) gives x = 100/400*4 = 1.0
    // and y = 3 - 75/300*3 = 2.25, because pixel rows count downward.
    assertArrayEquals(new double[] { 1.0, 2.25 }, ElocationUtil.screenLoc2latlon(0, 0, 4, 3, 400, 300, 100, 75), 1e-12);
    // from a scale bar, the middle pixel is the centre
    assertArrayEquals(new double[] { -77.0, 38.9 }, ElocationUtil.screenLoc2latlon(2.4, -77.0, 38.9, 400, 300, 200, 150), 1e-12);
  }

  @Test
  void filtersScriptTags() {
    // Text before the tag is not kept: any script tag blanks the whole input.
    assertEquals("", ElocationUtil.filterScriptTag("x<Script>alert(1)"));
    assertEquals("", ElocationUtil.filterScriptTag("<script src=\"http://x/a.js\">"));
    // An event-handler attribute blanks the input just as a script tag does.
    assertEquals("", ElocationUtil.filterScriptTag("<img src=x onerror=alert(1)>"));
    assertEquals("1600 Pennsylvania Ave", ElocationUtil.filterScriptTag("1600 Pennsylvania Ave"));
    // Null passes through as null instead of becoming empty.
    assertNull(ElocationUtil.filterScriptTag(null));
  }
}
