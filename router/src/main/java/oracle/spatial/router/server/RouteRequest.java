/*
 * Carries one point-to-point routing request: start and end addresses, flags that choose which
 * parts of the result to return, cost preferences, output units, and vehicle and truck settings.
 * The field initializers supply the defaults, so each constructor overrides only the values it
 * takes and every other field keeps its initial value. The fields are public, so callers may also
 * set them directly after construction. The getters return the current values, and toString
 * summarizes the request as text.
 */
package oracle.spatial.router.server;

import java.io.Serializable;
import java.util.Locale;

import oracle.spatial.geocoder.client.GeocoderAddress;

public class RouteRequest implements Serializable
{

  /**
   * Serialized instances stay readable only while this value is unchanged; changing it makes
   * previously serialized streams fail to deserialize.
   */
  static final long serialVersionUID = 2316303413904154114L;

  public int id;

  public GeocoderAddress startLocation = null;
  public GeocoderAddress endLocation = null;

  public boolean returnDrivingDirections = true;
  public boolean returnHierarchicalDirections = false;
  public boolean returnRouteGeometry = false;
  public boolean returnSegmentGeometry = false;
  public boolean returnDetailedGeometry = true;
  public boolean returnRouteEdgeIDs = false;
  public boolean returnSegmentEdgeIDs = false;
  public boolean preGeocodedLocations = false;

  //--------------------------------------------------------------------------
  // Cost parameters
  //--------------------------------------------------------------------------

  public String routePreference = "Fastest";
  public String roadPreference = "Highway";
  public String drivingDirectionsDetail = "medium";

  public Locale language = null;

  public String distanceUnit = "mile";
  public String lengthUnit = "us";
  public String timeUnit = "minute";
  public String weightUnit = "us";

  public String vehicleType = "auto";
  public String truckType = null;
  public float truckHeight = 0.0f;
  public float truckLength = 0.0f;
  public float truckPerAxleWeight = 0.0f;
  public float truckWeight = 0.0f;
  public float truckWidth = 0.0f;

  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------

  public RouteRequest()
  {
    // The no-argument form gives id 1 and leaves both locations null.
    this.id = 1;
  }

  /**
   * Sets only the id, the two locations and two flags; hierarchical directions, segment geometry
   * and edge IDs stay false, and detailed geometry stays true.
   */
  public RouteRequest(int id,
                      GeocoderAddress startLocation,
                      GeocoderAddress endLocation,
                      boolean returnDrivingDirections,
                      boolean returnRouteGeometry)
  {
    this.id = id;
    this.startLocation = startLocation;
    this.endLocation = endLocation;

    this.returnDrivingDirections = returnDrivingDirections;
    this.returnRouteGeometry = returnRouteGeometry;
  }

  /**
   * Covers every direction and geometry flag except the two edge-ID flags, which keep their false
   * defaults.
   */
  public RouteRequest(int id,
                      GeocoderAddress startLocation,
                      GeocoderAddress endLocation,
                      boolean returnDrivingDirections,
                      boolean returnHierarchicalDirections,
                      boolean returnRouteGeometry,
                      boolean returnSegmentGeometry,
                      boolean returnDetailedGeometry)
  {
    this.id = id;
    this.startLocation = startLocation;
    this.endLocation = endLocation;

    this.returnDrivingDirections = returnDrivingDirections;
    this.returnHierarchicalDirections = returnHierarchicalDirections;
    this.returnRouteGeometry = returnRouteGeometry;
    this.returnSegmentGeometry = returnSegmentGeometry;
    this.returnDetailedGeometry = returnDetailedGeometry;
  }

  public int getID()
  {
    return id;
  }

  public GeocoderAddress getStartLocation()
  {
    return startLocation;
  }

  public GeocoderAddress getEndLocation()
  {
    return endLocation;
  }

  public boolean drivingDirsRequested()
  {
    return returnDrivingDirections;
  }

  public boolean hierarchicalDirsRequested()
  {
    return returnHierarchicalDirections;
  }

  public boolean routeGeomRequested()
  {
    return returnRouteGeometry;
  }

  public boolean segGeomsRequested()
  {
    return returnSegmentGeometry;
  }

  public boolean detailedGeomRequested() 
  {
    return returnDetailedGeometry;
  }

  public String getRoutePreference()
  {
    return routePreference;
  }

  public String getRoadPreference()
  {
    return roadPreference;
  }

  public String getLanguage()
  {
    return language.toString();
  }
 
  public String getDistanceUnit()
  {
    return distanceUnit;
  }

  public String getTimeUnit() 
  {
    return timeUnit;
  }

  public String getVehicleType()
  {
    return vehicleType;
  }

  public float getTruckHeight()
  {
    return truckHeight;
  }

  public float getTruckLength()
  {
    return truckLength;
  }

  public float getTruckPerAxleWeight()
  {
    return truckPerAxleWeight;
  }

  public float getTruckWeight()
  {
    return truckWeight;
  }

  public String getTruckType()
  {
    return truckType;
  }

  public float getTruckWidth()
  {
    return truckWidth;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    // Only three of the request flags are reported; hierarchical directions, detailed geometry,
    // edge IDs and vehicle settings are left out of the summary.
    sb.append("RouteRequest " + id + ": ");
    sb.append("\nStart location: " + startLocation);
    sb.append("\nEnd location: " + endLocation);
    if(returnDrivingDirections)
      sb.append("\nDriving directions requested");
    if(returnRouteGeometry)
      sb.append("\nRoute geometry requested");
    if(returnSegmentGeometry)
      sb.append("\nSegment geometries requested");

    // String concatenation prints a null language or location as "null" rather than throwing, so
    // partly filled requests can still be printed.
    sb.append("\nRoute preference: " + routePreference + ", Road preference: " + roadPreference + ", language: " + language + ", Distance unit: " + distanceUnit + ", Time unit: " + timeUnit);
    return sb.toString();
  }
}
