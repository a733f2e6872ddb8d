package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.UserData;

/**
 * Estimates the cost between two nodes as the great-circle distance in metres between their
 * positions: longitude (X) at index 0 and latitude (Y) at index 1 of node user data category 0.
 */
public class GeodeticCostFunction
{
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    private static final double EARTH_RADIUS = 6371000;

    public double getHeuristicCost(LogicalNode from, LogicalNode to)
    {
        UserData a = from.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT);
        UserData b = to.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT);
        double lat1 = Math.toRadians((Double) a.get(1));
        double lat2 = Math.toRadians((Double) b.get(1));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((Double) b.get(0) - (Double) a.get(0));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
