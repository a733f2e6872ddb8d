/*
 * Holds the outcome of a route request. It carries either only an error message, or three map
 * URLs, the total distance, the travel time and the per-segment texts and distances. The time
 * string is cut to whole minutes at construction and formatted as hours and minutes by
 * getTimeString.
 */
package oracle.spatial.elocation.webpage;

public class RouteResult {
  String overviewMapURL;
  String startMapURL;
  String endMapURL;
  String distance;
  int time;
  String routeSegments[];
  String routeDistances[];
  int numberOfSegments;
  String errorMessage = null;

  /**
   * Error-only result: every other field keeps its default of null or 0.
   */
  public RouteResult(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public RouteResult(String overviewMapURL, String startMapURL, String endMapURL,
                     String distance, String time, int numberOfSegments,
                     String []routeSegments, String []routeDistances) {
    this.overviewMapURL = overviewMapURL;
    this.startMapURL = startMapURL;
    this.endMapURL = endMapURL;
    this.distance = distance;
    // Keeps the integer part before the first dot, so "42.7" gives 42. A string without a dot, or
    // a null time, ends in the catch and gives 0.
    try {
      this.time = Integer.parseInt(time.substring(0,time.indexOf(".")));
    }
    catch (Exception e) {
      this.time = 0;
    }
    this.routeSegments = routeSegments;
    this.routeDistances = routeDistances;
    this.numberOfSegments = numberOfSegments;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getOverviewMapURL() {
    return overviewMapURL;
  }

  public String getStartMapURL() {
    return startMapURL;
  }

  public String getEndMapURL() {
    return endMapURL;
  }

  public String getDistance() {
    return distance;
  }

  public int getTime() {
    return time;
  }

  /**
   * For example, 45 gives "45 minutes", 75 gives "1 hour 15 minutes" and 130 gives "2 hours 10
   * minutes".
   */
  public String getTimeString() {
      if (time < 60)
          return time + " minutes";
      else if (time < 120)
          return time/60 + " hour " + time%60 + " minutes";
      else
          return time/60 + " hours " + time%60 + " minutes";
  }

  public int getNumberOfSegments() {
    return numberOfSegments;
  }

  public String[] getRouteSegments() {
    return routeSegments;
  }

  public String[] getRouteDistances() {
    return routeDistances;
  }

}
