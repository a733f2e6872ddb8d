/*
 * Runs the Dispatcher servlet in an embedded Jetty server, with a geocoder pool of one dead and
 * one live agent and live mapper and router pools. The web-page clients then drive it. The test
 * checks that each kind of request is answered, that geocoding keeps working past the dead agent,
 * that the status page lists every agent, and that an unknown root element comes back as an
 * lbs_exception.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import oracle.spatial.elocation.webpage.ElocationGeocoder;
import oracle.spatial.elocation.webpage.ElocationMap;
import oracle.spatial.elocation.webpage.ElocationMapper;
import oracle.spatial.elocation.webpage.ElocationRouter;
import oracle.spatial.elocation.webpage.RouteResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import stubs.components.ComponentServer;

// the dispatcher servlet in a servlet container, with the clients posting to it
class DispatcherTest {
  @Test
  void answersEachKindThroughThePoolsAndFailsOver() throws Exception {
    InetAddress local = InetAddress.getLoopbackAddress();
    ComponentServer components = new ComponentServer(0);
    String live = "http://127.0.0.1:" + components.getPort() + "/";
    String dead;
    try (ServerSocket s = new ServerSocket(0, 1, local)) {
      dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
    }
    Server server = new Server(new InetSocketAddress(local, 0));
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = context.addServlet(Dispatcher.class, "/dispatcher");
    // The URLs are separated by a space, which addPool's split on whitespace or commas accepts.
    holder.setInitParameter("geocoder", dead + " " + live);
    holder.setInitParameter("mapper", live);
    holder.setInitParameter("router", live);
    server.setHandler(context);
    server.start();
    // The server was bound to port 0, so the real port is read back from its first connector.
    String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/dispatcher";
    try {
      ElocationGeocoder geocoder = new ElocationGeocoder(url, null, null, null, null);
      // Taking turns, one of these calls reaches the dead agent first. forward marks it dead and,
      // since 1 is less than the pool size of 2, tries the live one, so every call returns the
      // same result.
      for (int i = 0; i < 3; i++)
        assertEquals(-77.0063, geocoder.resolveAddress("", "50 Massachusetts Ave", "Washington, DC", "US").getCenterX(), 1e-9);

      ElocationMap map = new ElocationMapper(url, "mvdemo", null, "GIF_URL", null, null, null, null)
        .getMap(0.02, 400, 300, -73.9857, 40.7484, -73.9857, 40.7484);
      assertEquals(40.7484, map.getCenterY(), 1e-9);
      // The image URL points at the component server, which shows the mapper's reply is passed
      // back unchanged.
      assertTrue(map.getMapImageURL().startsWith(live + "image?"));

      RouteResult route = new ElocationRouter(url, null, "us_base", "GIF_URL", null, null, null, null)
        .getDirection("HIGHWAY", "FASTEST", "", "350 5th Ave", "New York, NY", "", "89 E 42nd St", "New York, NY");
      assertNull(route.getErrorMessage());
      assertTrue(route.getRouteSegments()[1].startsWith("Arrive at GRAND CENTRAL TERMINAL"));

      // A plain GET has no xml_request, so doGet hands it to doPost, which answers with status().
      String status = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
      assertTrue(status.contains("<status component_type=\"geocoder\" url=\"" + dead + "\" alive=\"false\" />"), status);
      // Splitting on the text and subtracting one counts its occurrences. Here that is 3, one for
      // each live agent: the geocoder, the mapper and the router.
      assertEquals(3, status.split("alive=\"true\"").length - 1, status);

      // No pool is registered for yp_request, so the reply is the escaped LBSException text inside
      // lbs_exception.
      String unknown = Agent.sendRequest(url, "<yp_request/>");
      assertTrue(unknown.startsWith("<lbs_exception>Message:Unknown request: yp_request\n"), unknown);
      assertTrue(unknown.contains("Component: Dispatcher"), unknown);
    } finally {
      // Stopping both servers in finally frees their ports even when an assertion fails.
      server.stop();
      components.stop();
    }
  }
}
