/*
 * Starts the web app once for the class and posts network request documents in the ndm namespace
 * to /spatialws. It checks the answer text for the expected costs, link ids, geometry and
 * statistics of the sample network that WebApp loads. post sends a raw body, while answer wraps a
 * fragment in the named root with networkName SAMPLE, requires HTTP 200 and returns the body. One
 * test saves a path with an analysis request, then reads it back by id.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// requests posted to the web-service endpoint of the servlet web app reach xml's handler
class SpatialWSServletTest {
  /**
   * This declaration goes into every root element so that the ndm: prefix is bound.
   */
  static final String NDM = "xmlns:ndm=\"http://xmlns.oracle.com/spatial/network\"";
  static Server server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = WebApp.start();
    url = WebApp.url(server, "/spatialws");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /**
   * The request body is written here; the caller's getResponseCode or getInputStream completes the
   * exchange.
   */
  static HttpURLConnection post(String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes("UTF-8"));
    }
    return c;
  }

  static String answer(String root, String request) throws Exception {
    // The fragment goes after networkName, inside the root. For root "networkInfoRequest" the body
    // is an ndm:networkInfoRequest holding ndm:networkName SAMPLE followed by the fragment.
    HttpURLConnection c = post("<ndm:" + root + " " + NDM + "><ndm:networkName>SAMPLE</ndm:networkName>" + request + "</ndm:" + root + ">");
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), "UTF-8");
  }

  @Test
  void analysisRequestIsAnsweredOnAPooledConnection() throws Exception {
    // The same request is sent twice, so the second goes through the pool the first one created,
    // and both must give the same path.
    for (int i = 0; i < 2; i++) {
      String path = answer("networkAnalysisRequest", "<ndm:shortestPath><ndm:startPoint><ndm:nodeID>1</ndm:nodeID></ndm:startPoint>"
        + "<ndm:endPoint><ndm:nodeID>9</ndm:nodeID></ndm:endPoint><ndm:subPathRequestParameter><ndm:cost>true</ndm:cost>"
        + "<ndm:pathRequestParameter><ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID></ndm:linksRequestParameter>"
        + "</ndm:pathRequestParameter></ndm:subPathRequestParameter></ndm:shortestPath>");
      // The link ids come space-separated, with a trailing space.
      assertTrue(path.contains("<ndm:cost>4.0</ndm:cost>") && path.contains("<ndm:linkIDs>101 102 105 110 </ndm:linkIDs>"), path);
    }
  }

  @Test
  void infoRequestsAnswerLinksNodesAndTheNetworksStatistics() throws Exception {
    String link = answer("networkInfoRequest", "<ndm:linkRequest><ndm:linkID>112</ndm:linkID>"
      + "<ndm:linkRequestParameter><ndm:cost>true</ndm:cost><ndm:geometry>true</ndm:geometry></ndm:linkRequestParameter></ndm:linkRequest>");
    assertTrue(link.contains("<ndm:id>112</ndm:id><ndm:cost>3.0</ndm:cost>"), link);
    assertTrue(link.contains("<gml:coordinates>1.0,2.0 1.5,2.5 2.0,2.0</gml:coordinates>"), link);

    String node = answer("networkInfoRequest", "<ndm:nodeRequest><ndm:nodeID>5</ndm:nodeID>"
      + "<ndm:nodeRequestParameter><ndm:geometry>true</ndm:geometry></ndm:nodeRequestParameter></ndm:nodeRequest>");
    assertTrue(node.contains("<ndm:id>5</ndm:id>") && node.contains("<gml:coordinates>1.0,1.0</gml:coordinates>"), node);

    String meta = answer("networkInfoRequest", "<ndm:networkMetaRequest><ndm:networkMetaRequestParameter>"
      + "<ndm:maxLinkID>true</ndm:maxLinkID><ndm:maxNodeID>true</ndm:maxNodeID><ndm:noOfNodes>true</ndm:noOfNodes>"
      + "<ndm:noOfLinks>true</ndm:noOfLinks><ndm:noOfPartitions>true</ndm:noOfPartitions><ndm:noOfHierarchyLevels>true</ndm:noOfHierarchyLevels>"
      + "</ndm:networkMetaRequestParameter></ndm:networkMetaRequest>");
    // A single contiguous substring is checked, so the statistics must come in exactly this order.
    assertTrue(meta.contains("<ndm:maxLinkID>114</ndm:maxLinkID><ndm:maxNodeID>12</ndm:maxNodeID><ndm:noOfNodes>12</ndm:noOfNodes>"
      + "<ndm:noOfLinks>14</ndm:noOfLinks><ndm:noOfPartitions>1</ndm:noOfPartitions><ndm:noOfHierarchyLevels>2</ndm:noOfHierarchyLevels>"), meta);
  }

  @Test
  void pathRequestAnswersAPathSavedByAnAnalysisOrNil() throws Exception {
    // Saves the found path under id 21. Only the 200 status that answer asserts is checked here.
    answer("networkAnalysisRequest", "<ndm:shortestPath><ndm:startPoint><ndm:nodeID>1</ndm:nodeID></ndm:startPoint>"
      + "<ndm:endPoint><ndm:nodeID>9</ndm:nodeID></ndm:endPoint><ndm:subPathRequestParameter><ndm:cost>true</ndm:cost></ndm:subPathRequestParameter>"
      + "<ndm:saveSubPath><ndm:savePath><ndm:id>21</ndm:id></ndm:savePath></ndm:saveSubPath></ndm:shortestPath>");
    // This shared tail holds the path parameters and the closing pathRequest tag; each call
    // prefixes it with its own pathID.
    String request = "<ndm:pathRequestParameter><ndm:cost>true</ndm:cost><ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID>"
      + "</ndm:linksRequestParameter></ndm:pathRequestParameter></ndm:pathRequest>";
    String path = answer("networkInfoRequest", "<ndm:pathRequest><ndm:pathID>21</ndm:pathID>" + request);
    assertTrue(path.contains("<ndm:cost>4.0</ndm:cost>") && path.contains("<ndm:linkIDs>101 102 105 110 </ndm:linkIDs>"), path);
    // An id that no analysis saved still gets HTTP 200, with a nil pathResponse.
    String unknown = answer("networkInfoRequest", "<ndm:pathRequest><ndm:pathID>99</ndm:pathID>" + request);
    assertTrue(unknown.contains("<ndm:pathResponse xsi:nil=\"true\"/>"), unknown);
  }

  @Test
  void requestNoHandlerCanHandleIsRefused() throws Exception {
    // The test expects no registered handler to accept a geocodeRequest root, so doPost answers
    // 400.
    assertEquals(400, post("<ndm:geocodeRequest " + NDM + "/>").getResponseCode());
  }
}
