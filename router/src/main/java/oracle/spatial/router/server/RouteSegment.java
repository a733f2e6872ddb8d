/*
 * Describes one step of a route: its sequence number, instruction text, distance and time, with
 * optional geometry, edge IDs and nested sub-segments that form a tree. toString takes the
 * distance and time units from the caller instead of reading the distanceUnit field. It passes
 * those units on when it recurses into sub-segments.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.router.util.JSDOGeometry;

public class RouteSegment implements Serializable
{
  static final long serialVersionUID = 6565944470205521776L;

  public int sequence;
  public String instruction = null;
  public double distance;
  public String distanceUnit;
  public double time;

  public JSDOGeometry segmentGeometry = null;
  public String edgeIDs = null;
  public RouteSegment subSegments[] = null;

  /**
   * Leaves edgeIDs and subSegments null and distanceUnit unset.
   */
  public RouteSegment(int sequence,
                      String instruction,
                      double distance,
                      double time,
                      JSDOGeometry segmentGeometry)
  {
    this.sequence = sequence;
    this.instruction = instruction;
    this.distance = distance;
    this.time = time;
    this.segmentGeometry = segmentGeometry;
  }

  public RouteSegment(int sequence,
                      String instruction,
                      double distance,
                      double time,
                      JSDOGeometry segmentGeometry,
                      String edgeIDs,
                      RouteSegment subSegments[])
  {
    this.sequence = sequence;
    this.instruction = instruction;
    this.distance = distance;
    this.time = time;
    this.segmentGeometry = segmentGeometry;
    this.edgeIDs = edgeIDs;
    this.subSegments = subSegments;
  }

  public int getSequence()
  {
    return sequence;
  }

  public String getInstruction()
  {
    return instruction;
  }

  public double getDistance()
  {
    return distance;
  }

  public double getTime()
  {
    return time;
  }

  public JSDOGeometry getGeometry()
  {
    return segmentGeometry;
  }

  public String getEdgeIDs()
  {
    return edgeIDs;
  }

  public RouteSegment[] getSubSegments()
  {
    return subSegments;
  }

  /**
   * The distanceUnit parameter shadows the field of the same name, so the output uses the caller's
   * unit; timeUnit is only passed on to sub-segments.
   */
  public String toString(String distanceUnit, String timeUnit)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("RouteSegment " + sequence + ": ");

    // One decimal place, rounded before the split, e.g. 0.25 gives 3 tenths, printed as "0.3", and
    // 0.96 gives 10 tenths, printed as "1.0".
    int tenths = (int) Math.round(distance * 10);
    int wholeDistance = tenths / 10;
    int fraction = tenths % 10;
    sb.append(instruction + " (Distance: " + wholeDistance + "." + fraction + " " + distanceUnit);
    // The plural follows the unrounded distance: 1.04 prints "1.0 mile)", 1.05 prints "1.1
    // miles)", and "km" never takes an "s".
    if(!distanceUnit.equals("km") && distance >= 1.05)
      sb.append("s)");
    else
      sb.append(")");
    // The time is appended as the raw double, without rounding.
    sb.append("Time: " + time);
    
    if (segmentGeometry != null)
      sb.append("\nSegment geometry: " + segmentGeometry.getNumPoints() + " points");
    // Sub-segments are printed with a two-space indent, each on its own line; null entries are
    // skipped, as in the XML response.
    if(subSegments != null)
    {
      // Recursion ends only at segments without sub-segments, so the tree must contain no cycles.
      // The indent goes only before each sub-segment's first line, so its geometry and nested
      // lines get no further indentation.
      for(int i = 0; i < subSegments.length; i++)
        if(subSegments[i] != null)
          sb.append("\n  " + subSegments[i].toString(distanceUnit, timeUnit));
    }
    return sb.toString();
  }
}
