/*
 * Turns one map-page form request into a map. initialize reads and filters the request parameters,
 * sorts the request into one of the action constants and builds an ElocationMapper. renderMap then
 * calls one handler for that action, which updates the center, marker, zoom or size fields and
 * asks getMap for an image through the mapper. The result, the address fields and the new view
 * state are read back through the getters. Handlers that convert a clicked or panning pixel use
 * the previous map's corner coordinates and pixel size, so those parameters must describe the
 * image the user saw. The two service URLs are static and shared by every instance.
 */
package oracle.spatial.elocation.webpage;

import java.net.URLEncoder;

import javax.servlet.ServletRequest;

public class MapPage {
  public static final int UNDEFINED = -1;
  public static final int RESOLVE_ADDRESS = 0;
  public static final int MAP_RECENTER = 1;
  public static final int MAP_MOVE_LOCATION = 2;
  public static final int MAP_ZOOM_IN = 3;
  public static final int ZOOM = 4;
  public static final int PAN_ZOOM_IN = 5;
  public static final int PAN_ZOOM_OUT = 6;
  public static final int INCREASE_SIZE = 7;
  public static final int DECREASE_SIZE = 8;
  public static final int PANNING = 9;
  public static final int GET_DIRECTION = 10;

  public static final int DEFAULT_WIDTH = 400;
  public static final int DEFAULT_HEIGHT = 300;
  public static final double ENLARGE_FACTOR = 1.25;
  public static final int DEFAULT_ZOOM_LEVEL = 7;

  static String mapperURL;
  static String geocoderURL;
  String imageFormat = "GIF_URL";
  String dataSource;
  String basemap = null;
  String proxyHost = null;
  String proxyPort = null;
  String proxyUsername = null;
  String proxyPassword = null;

  /**
   * One of the action constants, set once by setRequestType and used by renderMap to pick a
   * handler.
   */
  int requestType;
  String country;
  String placeName;
  String street;
  String lastline;
  /**
   * Kept in 0..9 by initialize and mapZoomIn, which is the valid index range of level2Size's
   * table.
   */
  int zoomLevel;
  double centerX;
  double centerY;
  int width = DEFAULT_WIDTH;
  int height = DEFAULT_HEIGHT;
  double markerX;
  double markerY;
  /**
   * Corners of the map image the user last saw, in map coordinates. Together with width and height
   * they turn a clicked or panning pixel into a position.
   */
  double upperRightX;
  double upperRightY;
  double lowerLeftX;
  double lowerLeftY;
  String mouseMode;
  /**
   * Pixel clicked on the image input named map, read from the map.x and map.y parameters.
   */
  int mapX;
  int mapY;
  String operation;
  String panningDirection;
  double size;

  ElocationMapper mapper = null;
  ElocationMap resultMap = null;
  /**
   * Kept from the last resolveAddress call and exposed through getGeocodeResult; null until then.
   */
  GeocodeResult geocodeResult = null;

  /**
   * Any numeric parameter that is missing or fails to parse is silently replaced. Width and height
   * fall back to the mapper's small size, and zoom falls back to DEFAULT_ZOOM_LEVEL. Coordinates
   * and click pixels keep their current values, which are 0 on a freshly built page.
   */
  public void initialize(ServletRequest req, String mapperURL, String geocoderURL, String dataSource,
                         String basemap, String proxyHost, String proxyPort, String proxyUsername,
                         String proxyPassword) {

    // Every free-text parameter goes through filterScriptTag before it is stored.
    this.operation = ElocationUtil.filterScriptTag(req.getParameter("operation"));
    this.country = ElocationUtil.filterScriptTag(req.getParameter("select"));
    this.placeName = ElocationUtil.filterScriptTag(req.getParameter("ad2_name"));
    this.street = ElocationUtil.filterScriptTag(req.getParameter("ad2_street"));
    this.lastline = ElocationUtil.filterScriptTag(req.getParameter("ad2_lastline"));
    this.basemap = basemap;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;

    // Missing address fields become empty strings, so the address getters and URL-encoding see
    // text rather than null.
    if (placeName == null)
      placeName = "";
    if (street == null)
      street = "";
    if (lastline == null)
      lastline = "";

    this.mouseMode = ElocationUtil.filterScriptTag(req.getParameter("mouse_mode"));

    try {
      this.width = Integer.parseInt(req.getParameter("width"));
    }
    catch (Exception e) {
      this.width = ElocationMapper.smallMapWidth;
    }

    try {
      this.height = Integer.parseInt(req.getParameter("height"));
    }
    catch (Exception e) {
      this.height = ElocationMapper.smallMapHeight;
    }

    try {
      this.centerX = Double.parseDouble(req.getParameter("centerX"));
    }
    catch (Exception e) {}

    try {
      this.centerY = Double.parseDouble(req.getParameter("centerY"));
    }
    catch (Exception e) {}

    try {
      this.markerX = Double.parseDouble(req.getParameter("markerX"));
    }
    catch (Exception e) {}

    try {
      this.markerY = Double.parseDouble(req.getParameter("markerY"));
    }
    catch (Exception e) {}

    try {
      this.upperRightX = Double.parseDouble(req.getParameter("upper_right_X"));
    }
    catch (Exception e) {}

    try {
      this.upperRightY = Double.parseDouble(req.getParameter("upper_right_Y"));
    }
    catch (Exception e) {}

    try {
      this.lowerLeftX = Double.parseDouble(req.getParameter("lower_left_X"));
    }
    catch (Exception e) {}

    try {
      this.lowerLeftY = Double.parseDouble(req.getParameter("lower_left_Y"));
    }
    catch (Exception e) {}

    try {
      this.zoomLevel = Integer.parseInt(req.getParameter("zoom_level"));
      // Out-of-range levels are clamped: 12 becomes 9 and -3 becomes 0, which keeps level2Size
      // inside its ten-entry table. A missing or non-numeric value gives 7.
      if (zoomLevel > 9)
        zoomLevel = 9;
      else if (zoomLevel < 0)
        zoomLevel = 0;
    }
    catch (Exception e) {
      this.zoomLevel = DEFAULT_ZOOM_LEVEL;
    }

    try {
      this.mapX = Integer.parseInt(req.getParameter("map.x"));
    }
    catch (Exception e) {
    }

    try {
      this.mapY = Integer.parseInt(req.getParameter("map.y"));
    }
    catch (Exception e) {
    }

    this.panningDirection = ElocationUtil.filterScriptTag(req.getParameter("panning"));

    // Must run after operation and mouseMode are read, because the type is chosen from them.
    setRequestType(req);
    size = level2Size(zoomLevel);

    MapPage.mapperURL = mapperURL;
    MapPage.geocoderURL = geocoderURL;
    this.dataSource = dataSource;

    // Built last, after the data source and proxy settings have been stored.
    mapper = new ElocationMapper(mapperURL, dataSource, this.basemap, imageFormat, proxyHost, proxyPort,
                                 proxyUsername, proxyPassword);
  }

  public MapPage(ServletRequest req, String mapperURL, String dataSource, String basemap, String proxyHost,
                 String proxyPort, String proxyUsername, String proxyPassword) {
    // Passes the map server URL as the geocoder URL as well.
    initialize(req, mapperURL, mapperURL, dataSource, basemap, proxyHost, proxyPort, proxyUsername,
               proxyPassword);
  }

  private MapPage(ServletRequest req, String mapperURL, String geocoderURL, String dataSource,
                  String basemap, String proxyHost, String proxyPort, String proxyUsername,
                  String proxyPassword) {
    initialize(req, mapperURL, geocoderURL, dataSource, basemap, proxyHost, proxyPort, proxyUsername,
               proxyPassword);
  }

  /**
   * Replaces the address and puts both center and marker on the given point.
   */
  public void setDefaultAddress(String placeName, String street, String lastline, double markerX,
                                double markerY) {
    this.placeName = placeName;
    this.street = street;
    this.lastline = lastline;
    this.centerX = this.markerX = markerX;
    this.centerY = this.markerY = markerY;
  }

  public void setImageFormat(String imageFormat) {
    this.imageFormat = imageFormat;
  }

  /**
   * A click on the map image, signalled by a map.x parameter, takes precedence over any operation.
   * The mouse mode then picks the action: map.x present with mouse_mode zoomin gives MAP_ZOOM_IN
   * whatever operation says. Unknown values give UNDEFINED.
   */
  private void setRequestType(ServletRequest req) {
    if (req.getParameter("map.x") != null) {
      if (mouseMode.equals("center"))
        requestType = MAP_RECENTER;
      else if (mouseMode.equals("zoomin"))
        requestType = MAP_ZOOM_IN;
      else if (mouseMode.equals("move_icon"))
        requestType = MAP_MOVE_LOCATION;
      else
        requestType = UNDEFINED;
    }
    else if (this.operation != null &&
             this.operation.equals("MAP_BUTTON"))
      requestType = RESOLVE_ADDRESS;
    else if (this.operation != null &&
             this.operation.equals("panning"))
      requestType = PANNING;
    else if (this.operation != null &&
             this.operation.equals("increase_size"))
      requestType = INCREASE_SIZE;
    else if (this.operation != null &&
             this.operation.equals("decrease_size"))
      requestType = DECREASE_SIZE;
    else if (this.operation != null &&
             this.operation.equals("zoom"))
      requestType = ZOOM;
    else if (this.operation != null &&
             (this.operation.equals("VERIFY1") || this.operation.equals("VERIFY2") ||
              this.operation.equals("GET_DIRECTIONS")))
      requestType = GET_DIRECTION;
    else
      requestType = UNDEFINED;
  }

  /**
   * GET_DIRECTION and UNDEFINED fall to default, so resultMap stays null for them.
   */
  public void renderMap() {
    switch (this.getRequestType()) {
    case RESOLVE_ADDRESS:
      resultMap = resolveAddress();
      break;
    case MAP_RECENTER:
      resultMap = recenter();
      break;
    case MAP_MOVE_LOCATION:
      resultMap = moveLocation();
      break;
    case MAP_ZOOM_IN:
      resultMap = mapZoomIn();
      break;
    case ZOOM:
      resultMap = zoom();
      break;
    case INCREASE_SIZE:
      resultMap = increaseMap();
      break;
    case DECREASE_SIZE:
      resultMap = decreaseMap();
      break;
    case PANNING:
      resultMap = panning();
      break;
    default:
      break;
    }
  }

  public ElocationMap getResultMap() {
    return resultMap;
  }

  /**
   * Only a geocode with exactly one result changes state. It replaces the address with the
   * returned one, moves center and marker to the match and picks the zoom from the match mode.
   * Otherwise null is returned and the user's input is kept.
   */
  public ElocationMap resolveAddress() {
    geocodeResult =
        (new ElocationGeocoder(geocoderURL, proxyHost, proxyPort, proxyUsername, proxyPassword)).resolveAddress(placeName,
        street, lastline, country);
    if (geocodeResult != null && geocodeResult.getNumberOfResults() == 1) {
      placeName = geocodeResult.getAddress().getPlaceName();
      street = geocodeResult.getAddress().getStreetAddress();
      lastline = geocodeResult.getAddress().getLastLineAddress();
      // Match mode below 4 gives level 7. Modes 4 to 19 give 5 when a street or city came back,
      // and 2 otherwise. A mode of 20 or more keeps the zoom from the request.
      if (geocodeResult.getMatchMode() < 4)
        zoomLevel = 7;
      else if (geocodeResult.getMatchMode() < 20) {
        if ((geocodeResult.getAddress().getStreetAddress() != null) &&
            (geocodeResult.getAddress().getStreetAddress().trim().length() > 0))
          zoomLevel = 5;
        else if ((geocodeResult.getAddress().getCity() != null) &&
                 (geocodeResult.getAddress().getCity().length() > 0))
          zoomLevel = 5;
        else
          zoomLevel = 2;
      }
      // Center and marker both land on the match, so the new map opens on the found address.
      centerX = markerX = geocodeResult.getCenterX();
      centerY = markerY = geocodeResult.getCenterY();

      return this.getMap(zoomLevel, width, height, geocodeResult.getCenterX(),
                         geocodeResult.getCenterY(), geocodeResult.getCenterX(),
                         geocodeResult.getCenterY());
    }
    return null;
  }

  /**
   * Pans by recentering on a point 10% in from the chosen edge or corner, converted through the
   * previous map's bounds. On a 400 by 300 image, East picks pixel (360, 150) and NW picks (40,
   * 30). Zoom, size and marker are reused.
   */
  public ElocationMap panning() {
    if (requestType != PANNING)
      return null;

    double[] latlon = null;
    if (this.panningDirection.equals("North"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         width / 2, (int)(height * 0.1));
    else if (this.panningDirection.equals("East"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.9 * width), height / 2);
    else if (this.panningDirection.equals("South"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         width / 2, (int)(0.9 * height));
    else if (this.panningDirection.equals("West"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.1 * width), height / 2);
    else if (this.panningDirection.equals("NE"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.9 * width), (int)(0.1 * height));
    else if (this.panningDirection.equals("SE"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.9 * width), (int)(0.9 * height));
    else if (this.panningDirection.equals("SW"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.1 * width), (int)(0.9 * height));
    else if (this.panningDirection.equals("NW"))
      latlon =
          ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, width, height,
                                         (int)(0.1 * width), (int)(0.1 * height));
    else {
      // An unrecognized direction keeps the current center, so the same view is redrawn.
      latlon = new double[2];
      latlon[0] = centerX;
      latlon[1] = centerY;
    }
    centerX = latlon[0];
    centerY = latlon[1];

    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  /**
   * Only the image size changes; center, marker and zoom carry over. decreaseMap does the same
   * with the small size.
   */
  public ElocationMap increaseMap() {
    width = ElocationMapper.bigMapWidth;
    height = ElocationMapper.bigMapHeight;
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  public ElocationMap decreaseMap() {
    width = ElocationMapper.smallMapWidth;
    height = ElocationMapper.smallMapHeight;
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  /**
   * zoomLevel was already read from the request in initialize, so this only redraws at that level.
   */
  public ElocationMap zoom() {
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  /**
   * The clicked pixel becomes the new center; the marker stays where it was.
   */
  public ElocationMap recenter() {
    double[] latlon =
      ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, this.width,
                                     this.height, mapX, mapY);
    centerX = latlon[0];
    centerY = latlon[1];
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  public ElocationMap mapZoomIn() {
    double[] latlon =
      ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, this.width,
                                     this.height, mapX, mapY);
    centerX = latlon[0];
    centerY = latlon[1];
    // Stops at 9, the last entry of level2Size's table.
    if (zoomLevel != 9)
      zoomLevel += 1;
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  /**
   * Moves both center and marker to the clicked point.
   */
  public ElocationMap moveLocation() {
    double[] latlon =
      ElocationUtil.screenLoc2latlon(lowerLeftX, lowerLeftY, upperRightX, upperRightY, this.width,
                                     this.height, mapX, mapY);
    centerX = latlon[0];
    centerY = latlon[1];
    markerX = latlon[0];
    markerY = latlon[1];
    return this.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  /**
   * Maps a zoom level to a map size that shrinks as the level grows: level 0 gives 60 and level 7
   * gives 0.02. Levels outside 0..9 throw ArrayIndexOutOfBoundsException.
   */
  public static double level2Size(int level) {
    double[] sizeTable = { 60, 18, 6, 2.4, 0.6, 0.24, 0.06, 0.02, 0.01, 0.003 };
    return sizeTable[level];
  }

  // With a data source the mapper takes a size, otherwise the zoom level itself
  private ElocationMap getMap(double zoom, int width, int height, double centerX, double centerY,
                              double markerX, double markerY) {
    if (dataSource != null)
      return this.mapper.getMap(level2Size(zoomLevel), width, height, centerX, centerY, markerX, markerY);
    else
      return this.mapper.getMap(zoomLevel, width, height, centerX, centerY, markerX, markerY);
  }

  public int getRequestType() {
    return requestType;
  }

  public GeocodeResult getGeocodeResult() {
    return geocodeResult;
  }

  public String getAddrCountry() {
    return country;
  }

  public String getAddrPlaceName() {
    return placeName;
  }

  public String getAddrStreet() {
    return street;
  }

  public String getAddrLastLine() {
    return lastline;
  }

  /**
   * Each of these three methods URL-encodes one address field in UTF-8. A null field, possible
   * after setDefaultAddress, makes encode throw, and null is returned.
   */
  public String getMIMEPlaceName() {
    try {
      return URLEncoder.encode(placeName, "UTF-8");
    }
    catch (Exception E) {
      return null;
    }
  }

  public String getMIMEStreet() {
    try {
      return URLEncoder.encode(street, "UTF-8");
    }
    catch (Exception E) {
      return null;
    }
  }

  public String getMIMELastLine() {
    try {
      return URLEncoder.encode(lastline, "UTF-8");
    }
    catch (Exception E) {
      return null;
    }
  }

  public double getCenterX() {
    return centerX;
  }

  public double getCenterY() {
    return centerY;
  }

  public double getMarkerX() {
    return markerX;
  }

  public double getMarkerY() {
    return markerY;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

}
