/*
 * Holds one batch routing request: a single start address, an array of end addresses, and the
 * shared cost, unit and vehicle settings for the routes in the batch, plus an array of error
 * codes. All fields are public and are set directly; the getters only read the unit and vehicle
 * settings.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geocoder.client.GeocoderAddress;

/**
   The BatchRouteRequest class represents a request for route calculations
   from one start location to several end locations.
*/
public class BatchRouteRequest implements Serializable
{
  public long id;

  //--------------------------------------------------------------------------
  // Specification of route request: start and end locations, cost parameters
  //--------------------------------------------------------------------------

  public GeocoderAddress startLocation;
  /**
   * Each entry is a destination routed from startLocation; no length or null checks are made here.
   */
  public GeocoderAddress[] endLocations;
  public boolean returnDrivingDirections;
  public boolean sortByDistance;
  public boolean preGeocodedLocations;
  public double cutoffDistance;

  public String routePreference;
  public String roadPreference;
  public String language = "English";
  public String distanceUnit;
  public String timeUnit = "minute";
  public String lengthUnit = "us";
  public String weightUnit = "us";

  /**
   * The defaults describe a car: truckType stays null and every truck dimension stays 0.0 until
   * set.
   */
  public String vehicleType = "auto";
  public String truckType = null;
  public float truckHeight = 0.0f;
  public float truckLength = 0.0f;
  public float truckPerAxleWeight = 0.0f;
  public float truckWeight = 0.0f;
  public float truckWidth = 0.0f;

  //--------------------------------------------------------------------------
  // Error information
  //--------------------------------------------------------------------------

  public int errorCodeArray[];

  /**
   * Returns null unless set, because distanceUnit, unlike timeUnit, has no initial value.
   */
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
}
