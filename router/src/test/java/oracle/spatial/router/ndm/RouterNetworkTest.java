package oracle.spatial.router.ndm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.PreparedStatement;

import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.engine.RoutingEngineException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searches of the network engine on partitioning's sample network with the router's constraints,
 * link level selector and user data (travel times in seconds; the highway is the middle row, 7 to
 * 12). The link level selector's route through the highway is TruckRouteExampleTest's.
 */
public class RouterNetworkTest
{
    private static NetworkAnalyst analyst;

    @BeforeAll
    public static void load() throws Exception
    {
        analyst = new RouterNetwork("sample").analyst;
    }

    private static String route(NetworkAnalyst analyst, long from, long to,
        LODNetworkConstraint constraint) throws Exception
    {
        return RouterNetwork.links(analyst.shortestPathDijkstra(new PointOnNet(from),
            new PointOnNet(to), 1, constraint));
    }

    private static LODNetworkConstraint truck(String type, float weight)
    {
        return RouterConstraints.combineAnd(new TruckLegalConstraint(type, weight),
            new ProhibitedTurnConstraint());
    }

    @Test
    public void truckRouteAvoidsTheLinkClosedToTrucks() throws Exception
    {
        assertEquals("102 203 304", route(analyst, 1, 4, new ProhibitedTurnConstraint()));
        assertEquals("107 708 809 910 1004", route(analyst, 1, 4, truck(null, 20)));
    }

    @Test
    public void routeAvoidsTheProhibitedTurnAtTheDividedCrossing() throws Exception
    {
        // 809 enters node 9 from the west; the left turn onto 915 is prohibited
        assertEquals("708 809 915", route(analyst, 7, 15, null));
        assertEquals("708 814 1415", route(analyst, 7, 15, new ProhibitedTurnConstraint()));
    }

    @Test
    public void routeToAPointOnALinkEntersItByAnAllowedTurn() throws Exception
    {
        // 809 may not turn left into 915; back at 9 by 1009, after a U-turn at 10, it may
        LogicalSubPath path = analyst.shortestPathDijkstra(new PointOnNet(708, 0.5),
            new PointOnNet(915, 0.5), 1, new ProhibitedTurnConstraint());
        assertEquals("708 809 910 1009 915", RouterNetwork.links(path));
        assertEquals(15.84 + 3 * 31.68 + 39.96, path.getCosts()[0], 1e-9);
    }

    @Test
    public void selectorNeedsFourHighwayNodesReachingTheDestination() throws Exception
    {
        // of the six highway nodes, each taken marks its nearest as too close: three reach 6
        RoutingEngineException e = assertThrows(RoutingEngineException.class, () ->
            analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6),
                new ProhibitedTurnConstraint(), new MBRLinkLevelSelector(1000, analyst, null)));
        assertEquals("[REE-0125: Route not found between destination node and highway network]",
            e.getMessage());
    }

    private static UserData truckData(NetworkAnalyst analyst, long link) throws Exception
    {
        NetworkExplorer explorer = analyst.getNetworkExplorer();
        return ((LogicalNetLink) explorer.getLink(link, new int[] { 0, 1 }))
            .getCategorizedUserData().getUserData(1);
    }

    @Test
    public void truckDataIsAttachedToTheLinksOfEachPartition() throws Exception
    {
        // partition 0: weight 40 t; 1: closed to trucks; 2: 4 m high, closed to trailers
        assertEquals(40f, truckData(analyst, 1011).get(RouterUserDataIO.INDEX_TRUCKING_WEIGHT));
        assertEquals(-1f, truckData(analyst, 1011).get(RouterUserDataIO.INDEX_TRUCKING_TRUCK));
        assertEquals(0f, truckData(analyst, 203).get(RouterUserDataIO.INDEX_TRUCKING_TRUCK));
        assertEquals(4f, truckData(analyst, 1516).get(RouterUserDataIO.INDEX_TRUCKING_HEIGHT));
        assertEquals(0f, truckData(analyst, 1516).get(RouterUserDataIO.INDEX_TRUCKING_TRAILER));
        assertEquals(Float.MAX_VALUE,
            truckData(analyst, 1516).get(RouterUserDataIO.INDEX_TRUCKING_WEIGHT));
        assertNull(truckData(analyst, 102));
    }

    @Test
    public void truckDataOfAnotherDataVersionIsNotAttached() throws Exception
    {
        RouterNetwork network = new RouterNetwork("dataversion");
        PreparedStatement ps = network.conn.prepareStatement(
            "UPDATE sdo_router_data_version SET data_version = ?");
        ps.setString(1, "11.2.0.1.3");
        ps.executeUpdate();
        ps.close();
        // partition 0 carries the version; the others are read all the same
        assertNull(truckData(network.analyst, 1011));
        assertEquals(0f, truckData(network.analyst, 203).get(RouterUserDataIO.INDEX_TRUCKING_TRUCK));
    }

    @Test
    public void aTruckTypeValueDecidesAlone() throws Exception
    {
        // 203: open to delivery trucks of any weight; 1516: trucks up to 30 t, no trailers
        NetworkAnalyst analyst = new RouterNetwork("truckrules",
            new double[] { 1, 203, 50, 28, 0 }, new double[] { 2, 1516, 50, 21, 30 }).analyst;
        assertEquals("102 203 304", route(analyst, 1, 4, truck("delivery", 50)));
        assertEquals("107 708 809 910 1004", route(analyst, 1, 4, truck("public", 10)));
        assertEquals("1516", route(analyst, 15, 16, truck(null, 20)));
        assertEquals("1509 910 1016", route(analyst, 15, 16, truck(null, 40)));
        assertEquals("1509 910 1016", route(analyst, 15, 16, truck("trailer", 10)));
    }
}
