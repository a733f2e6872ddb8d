/*
 * Reads the route request from route_request.xml and searches its truck's route on a newly built
 * sample network. The search goes from the start location's edge and percent to the end
 * location's, under the truck and turn constraints combined, with the link level selector. The
 * route's links and its time in minutes are printed, and the link ids are checked.
 */
package oracle.spatial.router.ndm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.router.server.XMLHelper4Router;
import oracle.xml.parser.v2.DOMParser;

import org.junit.jupiter.api.Test;

/**
 * The README's truck route: the route request of route_request.xml read, and its truck's route
 * between its two pre-geocoded points searched on partitioning's sample network with the truck and turn
 * constraints and the link level selector, then printed.
 */
public class TruckRouteExampleTest
{
    @Test
    public void routeATruckOnTheSampleNetwork() throws Exception
    {
        DOMParser parser = new DOMParser();
        parser.parse(TruckRouteExampleTest.class.getResourceAsStream(
            "/oracle/spatial/router/server/route_request.xml"));
        RouteRequest request = XMLHelper4Router.convert(parser.getDocument());

        NetworkAnalyst analyst = new RouterNetwork("example").analyst;
        // The same truck constraint serves the combined search constraint and the selector, so
        // both apply the request's truck type and weight.
        TruckLegalConstraint truck = new TruckLegalConstraint(request.truckType, request.truckWeight);
        LODNetworkConstraint constraint =
            RouterConstraints.combineAnd(truck, new ProhibitedTurnConstraint());
        // Each end is a point part way along an edge, given by the request's edge id and percent.
        LogicalSubPath path = analyst.shortestPathDijkstra(
            new PointOnNet(request.startLocation.getEdgeId(), request.startLocation.getPercent()),
            new PointOnNet(request.endLocation.getEdgeId(), request.endLocation.getPercent()),
            constraint, new MBRLinkLevelSelector(1000, analyst, truck));
        // The cost is divided by 60 to give minutes, the network's travel times being in seconds.
        System.out.println("Truck route " + request.id + " (" + request.truckType + ", "
            + request.truckWeight + " t): edges " + RouterNetwork.links(path) + ", "
            + String.format("%.1f", path.getCosts()[0] / 60) + " minutes");
        // The route must run from edge 102 to edge 1718, using the highway links 809, 910 and 1011
        // on the way.
        assertEquals("102 208 809 910 1011 1117 1718", RouterNetwork.links(path));
    }
}
