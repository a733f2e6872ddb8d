/*
 * Holds the result of one route: total step count, distance and time, optional per-step segments,
 * whole-route geometry and edge IDs. The three constructors fill successively more of these and
 * leave the rest null. toString produces a summary line in the response's own units, then one line
 * per non-null segment. It passes those units down so that the segment lines match the summary.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.router.util.JSDOGeometry;

public class RouteResponse implements Serializable
{
  static final long serialVersionUID = 5463904192238800083L;

  public int id;

  public String language = "English";
  public String distanceUnit = "mile";
  public String timeUnit = "minute";

  public int stepCount;
  public double distance;
  public double time;

  public RouteSegment segments[] = null;
  public JSDOGeometry routeGeometry = null;
  public String routeEdgeIDs;


  public RouteResponse(int id,
                       int stepCount,
                       double distance,
                       double time)
  {
    this.id = id;
    this.stepCount = stepCount;
    this.distance = distance;
    this.time = time;
  }

  public RouteResponse(int id,
                       int stepCount,
                       double distance,
                       double time,
                       RouteSegment segments[])
  {
    this.id = id;
    this.stepCount = stepCount;
    this.distance = distance;
    this.time = time;
    this.segments = segments;
  }

  public RouteResponse(int id,
                       int stepCount,
                       double distance,
                       double time,
                       RouteSegment segments[],
                       JSDOGeometry routeGeometry,
                       String routeEdgeIDs)
  {
    this.id = id;
    this.stepCount = stepCount;
    this.distance = distance;
    this.time = time;
    this.segments = segments;
    this.routeGeometry = routeGeometry;
    this.routeEdgeIDs = routeEdgeIDs;
  }

  public int getID()
  {
    return id;
  }

  public int getStepCount()
  {
    return stepCount;
  }

  public double getDistance()
  {
    return distance;
  }

  public double getTime()
  {
    return time;
  }

  public RouteSegment[] getRouteSegments()
  {
    return segments;
  }

  public JSDOGeometry getRouteGeometry()
  {
    return routeGeometry;
  }

  public String getRouteEdgeIDs()
  {
    return routeEdgeIDs;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("RouteResponse " + id + ": ");
    // The step count is printed only when positive, as "1 step" or, for example, "3 steps".
    if(stepCount > 0)
    {
      sb.append(stepCount + " step");
      if(stepCount > 1)
        sb.append("s");
      sb.append(", ");
    }

    // The distance is rounded to tenths before it is split, e.g. 12.34 gives 123 tenths, printed
    // as "12.3", and 1.96 gives 20 tenths, printed as "2.0".
    int tenths = (int) Math.round(distance * 10);
    int wholeDistance = tenths / 10;
    int fraction = tenths % 10;
    sb.append(wholeDistance + "." + fraction + " " + distanceUnit);
    // The plural follows the unrounded distance: 1.04 prints "1.0 mile", and 1.05 rounds to 11
    // tenths and prints "1.1 miles"; "km" never takes an "s".
    if(!distanceUnit.equals("km") && distance >= 1.05)
      sb.append("s");

    // Time is rounded to whole units, and the plural threshold of 1.5 matches that rounding: 1.4
    // prints "1 minute" and 1.6 prints "2 minutes".
    sb.append(" in " + ((int)Math.round(time)) + " " + timeUnit);
    if(time >= 1.5)
      sb.append("s");


    // A null array gets an explicit note, while null entries inside the array are skipped.
    if(segments == null)
      sb.append("\nNo route segment in routing result");
    else
      for(int i = 0; i < segments.length; i++)
        if(segments[i] != null)
          sb.append("\n" + segments[i].toString(distanceUnit, timeUnit));

    // Only the point count is printed, not the coordinates.
    if(routeGeometry != null)
      sb.append("\nRoute geometry: " + routeGeometry.getNumPoints() + " points");

    return sb.toString();
  }
}
