package oracle.spatial.router.server;

import java.io.Serializable;

/**
   The BatchRouteResponse class holds the results of a batch route request:
   one per end location, in the request's order.
*/
public class BatchRouteResponse implements Serializable
{
  static final long serialVersionUID = 1L;

  public long id;
  public String distanceUnit = "mile";
  public String timeUnit = "minute";

  public RouteResult resultArray[];

  /**
     The route to one end location, or why there is none: error code 0 for a
     route, 2 for an end location not geocoded, 12 for one with several
     matches, 21 for one that cannot be reached.
  */
  public static class RouteResult implements Serializable
  {
    static final long serialVersionUID = 1L;

    public long id;
    public int errorCode;
    public double distance;
    public double time;
  }
}
