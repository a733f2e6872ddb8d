/*
 * Tests the network servlet end to end over HTTP. start() runs Jetty on a loopback port with Basic
 * authentication from a realm file, mounts the servlet at /network, points Database at the sample
 * network script and sets the servlet's connection as the admin user. Most tests wrap a job in an
 * analysis request through analyse(), then pick element texts out of the XML reply with texts(), a
 * regular expression rather than a parser. The static server, url and the servlet's connection set
 * in start() are shared by every test. Two tests skip the servlet and call the network manager and
 * the web-service handler directly.
 */
package oracle.spatial.network.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xml.parser.v2.DOMParser;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.database.Database;

// requests posted to the servlet in a servlet container, on the sample network
class NetworkServletTest {
  /**
   * Namespace bound to the ndm prefix in every request; texts() matches that literal prefix, so it
   * expects the reply to use ndm as well.
   */
  static final String NDM = "http://xmlns.oracle.com/spatial/network";
  /**
   * Query string asking the servlet to set its database connection; the 403 test shows only an
   * authenticated administrator may send it.
   */
  static final String CONNECT = "?connection=true&databaseUrl=jdbc:oracle:thin:@//localhost/network"
    + "&databaseUser=mdnetwork&databasePassword=mdnetwork";
  /**
   * User and password joined by a colon, sent Base64-encoded as Basic credentials checked against
   * realm.properties.
   */
  static final String ADMIN = "admin:admin";
  /**
   * Server and url are set once in start() and shared by all tests; url carries the port only
   * known after the server starts.
   */
  static Server server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    // Set before server.start(): setInitOrder(1) below has the servlet initialised during start
    // rather than on its first request.
    System.setProperty(Database.SCRIPTS_PROPERTY, "oracle/spatial/network/xml/sample_network.sql");
    // Port 0 lets the system pick a free port, and the loopback address keeps the server local.
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    // SECURITY makes the context create a security handler, which the login service and
    // authenticator below are set on.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
    context.getSecurityHandler().setLoginService(new HashLoginService("NDM",
      "src/test/resources/oracle/spatial/network/xml/realm.properties"));
    context.getSecurityHandler().setAuthenticator(new BasicAuthenticator());
    ServletHolder holder = context.addServlet(NetworkServlet.class, "/network");
    // A fresh temporary log file per run, so runs do not share a log.
    holder.setInitParameter("logFile", File.createTempFile("network", ".log").getPath());
    holder.setInitParameter("configFile", "src/main/webapp/WEB-INF/config/LODConfigs.xml");
    holder.setInitOrder(1);
    server.setHandler(context);
    server.start();
    // The actual port is read back from the first connector, since port 0 was requested.
    url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/network";
    // If the connection cannot be set, setup fails here instead of in every analysis test.
    assertEquals("successful", post(CONNECT, "", ADMIN).getHeaderField("status"));
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /**
   * Always a POST with a body, even an empty one. With no user there is no Authorization header;
   * with several, each call replaces the header, so the last one is sent.
   */
  static HttpURLConnection post(String query, String body, String... user) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    for (String u : user)
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(u.getBytes("UTF-8")));
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes("UTF-8"));
    }
    // Sends the request and reads the status, so callers can read the status header and body from
    // the returned connection.
    c.getResponseCode();
    return c;
  }

  /**
   * Posts the job without credentials inside a request for the SAMPLE network, fails unless the
   * reply is 200 and returns the body decoded as UTF-8.
   */
  static String analyse(String job) throws Exception {
    HttpURLConnection c = post("", "<ndm:networkAnalysisRequest xmlns:ndm=\"" + NDM + "\">"
      + "<ndm:networkName>SAMPLE</ndm:networkName>" + job + "</ndm:networkAnalysisRequest>");
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), "UTF-8");
  }

  /** The texts of the response's elements of that name. */
  static List<String> texts(String xml, String name) {
    List<String> texts = new ArrayList<>();
    // Only elements whose content holds no '<' match, so parents of nested elements are skipped;
    // for "<ndm:cost>4.0</ndm:cost>" and name cost the list is [4.0], in document order. name goes
    // into the pattern unquoted.
    Matcher m = Pattern.compile("<ndm:" + name + ">([^<]*)</ndm:" + name + ">").matcher(xml);
    while (m.find())
      texts.add(m.group(1));
    return texts;
  }

  /**
   * Wraps a location (a node id, or a link id and percentage) in the named start or end element.
   */
  static String point(String name, String at) {
    return "<ndm:" + name + ">" + at + "</ndm:" + name + ">";
  }

  /**
   * Node locations used as path ends.
   */
  static final String ONE = "<ndm:nodeID>1</ndm:nodeID>", NINE = "<ndm:nodeID>9</ndm:nodeID>";
  /**
   * Asks for each path's cost, start and end node ids and link ids only, which texts() then reads
   * as cost, startNodeID, endNodeID and linkIDs.
   */
  static final String PATH = "<ndm:subPathRequestParameter><ndm:cost>true</ndm:cost>"
    + "<ndm:pathRequestParameter><ndm:startNodeID>true</ndm:startNodeID><ndm:endNodeID>true</ndm:endNodeID>"
    + "<ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID></ndm:linksRequestParameter>"
    + "</ndm:pathRequestParameter></ndm:subPathRequestParameter>";

  @Test
  void restartsAndSetsItsConnection() throws Exception {
    // A restart is accepted without credentials.
    assertEquals("successful", post("?restart=true", "").getHeaderField("status"));
    // A URL the servlet cannot connect with fails with an error body; the connection is set again
    // after it, so tests run later still have one.
    HttpURLConnection failed = post("?connection=true&databaseUrl=jdbc:other:db", "", ADMIN);
    assertEquals("failed", failed.getHeaderField("status"));
    assertTrue(new String(failed.getInputStream().readAllBytes()).startsWith("<ndm:Error>Set connection"));
    assertEquals("successful", post(CONNECT, "", ADMIN).getHeaderField("status"));
  }

  @Test
  void onlyANetworkAdministratorSetsItsConnection() throws Exception {
    // Without credentials the connection request is refused with 403 and a failed status header.
    HttpURLConnection anyone = post(CONNECT, "");
    assertEquals(403, anyone.getResponseCode());
    assertEquals("failed", anyone.getHeaderField("status"));
  }

  @Test
  void shortestPathWithLinksAndGeometry() throws Exception {
    String xml = analyse("<ndm:shortestPath>" + point("startPoint", ONE) + point("endPoint", NINE)
      + "<ndm:subPathRequestParameter><ndm:cost>true</ndm:cost><ndm:isFullPath>true</ndm:isFullPath>"
      + "<ndm:geometry>true</ndm:geometry><ndm:pathRequestParameter><ndm:linksRequestParameter>"
      + "<ndm:linkRequestParameter><ndm:endNodeID>true</ndm:endNodeID></ndm:linkRequestParameter>"
      + "</ndm:linksRequestParameter></ndm:pathRequestParameter></ndm:subPathRequestParameter></ndm:shortestPath>");
    // Path 1 to 9 costs 4.0 over links 101, 102, 105 and 110, ending at nodes 2, 3, 6 and 9; the
    // id texts here are the link ids.
    assertEquals(List.of("4.0"), texts(xml, "cost"));
    assertEquals(List.of("true"), texts(xml, "isFullPath"));
    assertEquals(List.of("101", "102", "105", "110"), texts(xml, "id"));
    assertEquals(List.of("2", "3", "6", "9"), texts(xml, "endNodeID"));
    assertTrue(xml.contains("<gml:LineString><gml:coordinates>0.0,0.0 1.0,0.0 2.0,0.0 2.0,1.0 2.0,2.0<"), xml);
  }

  @Test
  void shortestPathFromAPointPartWayAlongALink() throws Exception {
    String xml = analyse("<ndm:shortestPath>"
      + point("startPoint", "<ndm:linkID>104</ndm:linkID><ndm:percentage>0.75</ndm:percentage>")
      + point("endPoint", NINE) + "<ndm:subPathRequestParameter><ndm:cost>true</ndm:cost>"
      + "<ndm:isFullPath>true</ndm:isFullPath><ndm:startPercentage>true</ndm:startPercentage>"
      + "<ndm:geometry>true</ndm:geometry></ndm:subPathRequestParameter></ndm:shortestPath>");
    // Starting 75% along link 104 the cost is 2.7 and the path is not full, as it begins inside a
    // link; its geometry starts at 1.0,0.75.
    assertEquals(List.of("2.7"), texts(xml, "cost"));
    assertEquals(List.of("false"), texts(xml, "isFullPath"));
    assertEquals(List.of("0.75"), texts(xml, "startPercentage"));
    assertTrue(xml.contains("<gml:coordinates>1.0,0.75 1.0,1.0 2.0,1.0 2.0,2.0<"), xml);
  }

  @Test
  void nodeDetailsBesideLinkIds() throws Exception {
    String xml = analyse("<ndm:shortestPath>" + point("startPoint", ONE) + point("endPoint", NINE)
      + "<ndm:subPathRequestParameter><ndm:geometry>true</ndm:geometry><ndm:pathRequestParameter>"
      + "<ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID></ndm:linksRequestParameter><ndm:nodesRequestParameter>"
      + "<ndm:nodeRequestParameter><ndm:geometry>true</ndm:geometry></ndm:nodeRequestParameter>"
      + "</ndm:nodesRequestParameter></ndm:pathRequestParameter></ndm:subPathRequestParameter></ndm:shortestPath>");
    // With onlyLinkID the link ids come as one space-separated text with a trailing space, so the
    // id texts are the path's node ids 1, 2, 3, 6, 9.
    assertEquals(List.of("101 102 105 110 "), texts(xml, "linkIDs"));
    assertEquals(List.of("1", "2", "3", "6", "9"), texts(xml, "id"));
    assertTrue(xml.contains("<ndm:id>6</ndm:id><ndm:geometry><gml:Point><gml:coordinates>2.0,1.0<"), xml);
  }

  @Test
  void storedConstraintRefusesLinks() throws Exception {
    String xml = analyse("<ndm:shortestPath>" + point("startPoint", ONE) + point("endPoint", NINE)
      + "<ndm:constraintName>TWO_WAY_ONLY</ndm:constraintName>" + PATH + "</ndm:shortestPath>");
    // The named constraint forces the costlier route 103, 106, 107, 110 at 4.7 instead of the 4.0
    // path.
    assertEquals(List.of("4.7"), texts(xml, "cost"));
    assertEquals(List.of("103 106 107 110 "), texts(xml, "linkIDs"));
  }

  @Test
  void noPathOrNoSubPathParameterAnswersNil() throws Exception {
    String level2 = analyse("<ndm:shortestPath>" + point("startPoint", ONE) + point("endPoint", NINE)
      + "<ndm:searchLinkLevel>2</ndm:searchLinkLevel>" + PATH + "</ndm:shortestPath>");
    // Each of these answers with an empty nil element: search link level 2, node 10 as the end
    // point, and nearest neighbours without a sub-path parameter.
    assertTrue(level2.contains("<ndm:shortestPath xsi:nil=\"true\"/>"), level2);
    String otherComponent = analyse("<ndm:shortestPath>" + point("startPoint", ONE)
      + point("endPoint", "<ndm:nodeID>10</ndm:nodeID>") + PATH + "</ndm:shortestPath>");
    assertTrue(otherComponent.contains("<ndm:shortestPath xsi:nil=\"true\"/>"), otherComponent);
    String noParameter = analyse("<ndm:nearestNeighbors>" + point("startPoint", ONE)
      + "<ndm:noOfNeighbors>2</ndm:noOfNeighbors></ndm:nearestNeighbors>");
    assertTrue(noParameter.contains("<ndm:nearestNeighbors xsi:nil=\"true\"/>"), noParameter);
  }

  @Test
  void savesTheSubPathAndItsPath() throws Exception {
    String save = "<ndm:saveSubPath><ndm:id>7</ndm:id><ndm:name>to nine</ndm:name>"
      + "<ndm:savePath><ndm:name>one to nine</ndm:name></ndm:savePath></ndm:saveSubPath>";
    String request = "<ndm:shortestPath>" + point("startPoint", ONE) + point("endPoint", NINE)
      + PATH + save + "</ndm:shortestPath>";
    // The first request saves sub-path 7; the second finds id 7 taken and reports false.
    assertEquals(List.of("true"), texts(analyse(request), "subPathSaved"));
    // the sub-path id is taken: nothing more is saved
    assertEquals(List.of("false"), texts(analyse(request), "subPathSaved"));
    try (Connection conn = Database.connect(null)) {
      ResultSet rs = conn.createStatement().executeQuery("SELECT P.PATH_NAME, P.COST, S.SUBPATH_NAME,"
        + " (SELECT COUNT(*) FROM SAMPLE_PATH_LINK L WHERE L.PATH_ID = P.PATH_ID), (SELECT COUNT(*) FROM SAMPLE_PATH)"
        + " FROM SAMPLE_SUBPATH S JOIN SAMPLE_PATH P ON P.PATH_ID = S.REFERENCE_PATH_ID WHERE S.SUBPATH_ID = 7");
      // The saved path keeps its name and cost 4.0 with four links, and SAMPLE_PATH holds one row,
      // so the refused second request saved no path either.
      assertTrue(rs.next());
      assertEquals("one to nine", rs.getString(1));
      assertEquals(4.0, rs.getDouble(2));
      assertEquals("to nine", rs.getString(3));
      assertEquals(4, rs.getInt(4));
      assertEquals(1, rs.getInt(5));
    }
  }

  @Test
  void nearestNeighbors() throws Exception {
    String xml = analyse("<ndm:nearestNeighbors>" + point("startPoint", ONE)
      + "<ndm:noOfNeighbors>3</ndm:noOfNeighbors>" + PATH + "</ndm:nearestNeighbors>");
    // Neighbours come in order of cost from node 1: 2, 4, 3 at 1.0, 1.5 and 2.0.
    assertEquals(List.of("2", "4", "3"), texts(xml, "endNodeID"));
    assertEquals(List.of("1.0", "1.5", "2.0"), texts(xml, "cost"));
  }

  @Test
  void nearestReachingNeighbors() throws Exception {
    String xml = analyse("<ndm:nearestReachingNeighbors>" + point("endPoint", NINE)
      + "<ndm:noOfNeighbors>2</ndm:noOfNeighbors><ndm:subPathRequestParameter><ndm:cost>true</ndm:cost>"
      + "</ndm:subPathRequestParameter></ndm:nearestReachingNeighbors>");
    // The two nodes nearest to reaching node 9 cost 1.0 and 2.0.
    assertEquals(List.of("1.0", "2.0"), texts(xml, "cost"));
  }

  @Test
  void withinCost() throws Exception {
    String xml = analyse("<ndm:withinCost>" + point("startPoint", ONE) + "<ndm:cost>2</ndm:cost>"
      + PATH + "</ndm:withinCost>");
    // A cost limit of 2 from node 1 gives the same three nodes and costs as the three nearest
    // neighbours.
    assertEquals(List.of("2", "4", "3"), texts(xml, "endNodeID"));
    xml = analyse("<ndm:withinCost>" + point("startPoint", ONE) + "<ndm:cost>2</ndm:cost>"
      + "<ndm:subPathRequestParameter><ndm:cost>true</ndm:cost></ndm:subPathRequestParameter></ndm:withinCost>");
    assertEquals(List.of("1.0", "1.5", "2.0"), texts(xml, "cost"));
  }

  @Test
  void withinReachingCost() throws Exception {
    String xml = analyse("<ndm:withinReachingCost>" + point("endPoint", NINE) + "<ndm:cost>2</ndm:cost>"
      + PATH + "</ndm:withinReachingCost>");
    // Within cost 2 of reaching node 9 are node 6 over link 110 and node 3 over links 105 and 110.
    assertEquals(List.of("6", "3"), texts(xml, "startNodeID"));
    assertEquals(List.of("110 ", "105 110 "), texts(xml, "linkIDs"));
  }

  @Test
  void findConnectedComponents() throws Exception {
    // Two components, consistent with node 10 being unreachable from node 1.
    assertEquals(List.of("2"), texts(analyse("<ndm:findConnectedComponents/>"), "numConnectedComponent"));
  }

  @Test
  void findReachableAndReachingNodes() throws Exception {
    // Links among nodes 10, 11 and 12 are one-way: 10 reaches 11 and 12, and 12 is reached from 10
    // and 11.
    assertEquals(List.of("11", "12"), texts(analyse(
      "<ndm:findReachableNodes><ndm:sourceNodeID>10</ndm:sourceNodeID></ndm:findReachableNodes>"), "NodeID"));
    assertEquals(List.of("10", "11"), texts(analyse(
      "<ndm:findReachingNodes><ndm:targetNodeID>12</ndm:targetNodeID></ndm:findReachingNodes>"), "NodeID"));
  }

  @Test
  void isReachableFollowsOneWayLinks() throws Exception {
    String job = "<ndm:isReachable><ndm:sourceNodeID>%s</ndm:sourceNodeID><ndm:targetNodeID>%s</ndm:targetNodeID></ndm:isReachable>";
    assertEquals(List.of("true"), texts(analyse(String.format(job, 10, 12)), "reachable"));
    assertEquals(List.of("false"), texts(analyse(String.format(job, 12, 10)), "reachable"));
  }

  /**
   * All paths from node 1 to node 9 within the depth limit, cost limit and number of solutions,
   * each with its cost and link ids.
   */
  static String allPaths(int depth, double cost, int solutions) throws Exception {
    return analyse("<ndm:allPaths><ndm:startNodeID>1</ndm:startNodeID><ndm:goalNodeID>9</ndm:goalNodeID>"
      + "<ndm:depthLimit>" + depth + "</ndm:depthLimit><ndm:costLimit>" + cost + "</ndm:costLimit>"
      + "<ndm:noOfSolutions>" + solutions + "</ndm:noOfSolutions><ndm:pathRequestParameter>"
      + "<ndm:cost>true</ndm:cost><ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID>"
      + "</ndm:linksRequestParameter></ndm:pathRequestParameter></ndm:allPaths>");
  }

  @Test
  void allPathsWithinTheCost() throws Exception {
    // Three solutions are allowed, but only two paths cost at most 5.
    String xml = allPaths(4, 5, 3);
    assertEquals(List.of("4.0", "4.7"), texts(xml, "cost"));
    assertEquals(List.of("101 102 105 110 ", "103 106 107 110 "), texts(xml, "linkIDs"));
  }

  @Test
  void allPathsCutByDepthAndCount() throws Exception {
    // Depth 6 returns the three cheapest paths; depth 4 allows six; depth 3 none, so the reply is
    // nil, as the cheapest path has four links.
    assertEquals(List.of("4.0", "4.7", "5.2"), texts(allPaths(6, 100, 3), "cost"));
    assertEquals(6, texts(allPaths(4, 100, 10), "cost").size());
    assertTrue(allPaths(3, 100, 10).contains("<ndm:allPaths xsi:nil=\"true\"/>"));
  }

  @Test
  void findNodesWithinDegreeBounds() throws Exception {
    // Bounds of 0 to 0 for degree type 1 leave node 12 alone.
    assertEquals(List.of("12"), texts(analyse("<ndm:findNodesWithinDegreeBounds><ndm:degreeType>1</ndm:degreeType>"
      + "<ndm:minDegree>0</ndm:minDegree><ndm:maxDegree>0</ndm:maxDegree></ndm:findNodesWithinDegreeBounds>"), "NodeID"));
  }

  @Test
  void findMaxAndMinNodeDegree() throws Exception {
    assertEquals(List.of("4"), texts(analyse("<ndm:findMaxNodeDegree/>"), "MaxNodeDegree"));
    assertEquals(List.of("1"), texts(analyse("<ndm:findMinNodeDegree/>"), "MinNodeDegree"));
  }

  @Test
  void findMinSpanningTree() throws Exception {
    String xml = analyse("<ndm:findMinSpanningTree><ndm:pathRequestParameter><ndm:cost>true</ndm:cost>"
      + "<ndm:noOfLinks>true</ndm:noOfLinks><ndm:linksRequestParameter><ndm:onlyLinkID>true</ndm:onlyLinkID>"
      + "</ndm:linksRequestParameter></ndm:pathRequestParameter></ndm:findMinSpanningTree>");
    // The spanning tree costs 12.2 over ten links, listed in the order the reply gives them.
    assertEquals(List.of("12.2"), texts(xml, "cost"));
    assertEquals(List.of("10"), texts(xml, "noOfLinks"));
    assertEquals(List.of("101 102 105 106 108 109 110 107 113 114 "), texts(xml, "linkIDs"));
  }

  /**
   * Builds a request whose data source element comes before the job, parses it with the XML parser
   * and returns its root element.
   */
  static oracle.xml.parser.v2.XMLElement withDataSource(String root, String job) throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader("<ndm:request xmlns:ndm=\"" + NDM + "\"><ndm:dataSource>"
      + "<ndm:URL>jdbc:oracle:thin:@//localhost/network</ndm:URL><ndm:user>mdnetwork</ndm:user>"
      + "<ndm:password>mdnetwork</ndm:password></ndm:dataSource><ndm:" + root + ">"
      + "<ndm:networkName>SAMPLE</ndm:networkName>" + job + "</ndm:" + root + "></ndm:request>"));
    return (oracle.xml.parser.v2.XMLElement) parser.getDocument().getDocumentElement();
  }

  // a request with its own data source, not through the servlet; the connection it opens is closed
  @Test
  void requestWithItsDataSource() throws Exception {
    // Counts sessions before and after the two direct calls; equal counts show that the
    // connections the requests opened were closed.
    try (Connection conn = Database.connect(null)) {
      String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
      ResultSet rs = conn.createStatement().executeQuery(sessions);
      rs.next();
      int before = rs.getInt(1);
      String xml = NetworkServlet.xmlToString(XMLNetworkManager.getXMLNetworkManager().performAnalysis(
        withDataSource("networkAnalysisRequest", "<ndm:isReachable><ndm:sourceNodeID>1</ndm:sourceNodeID>"
          + "<ndm:targetNodeID>7</ndm:targetNodeID></ndm:isReachable>")));
      assertEquals(List.of("true"), texts(xml, "reachable"));
      xml = NetworkServlet.xmlToString(XMLNetworkManager.getXMLNetworkManager().getInformation(
        withDataSource("networkInfoRequest", "<ndm:nodeRequest><ndm:nodeID>5</ndm:nodeID></ndm:nodeRequest>")));
      assertEquals(List.of("5"), texts(xml, "id"));
      rs = conn.createStatement().executeQuery(sessions);
      rs.next();
      assertEquals(before, rs.getInt(1));
    }
  }

  // the web-service handler reports a request that fails, instead of answering nothing
  @Test
  void handlerThrowsWhenTheRequestFails() throws Exception {
    // A request for an unknown network, which the handler has to report rather than answer with
    // nothing.
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader("<ndm:networkAnalysisRequest xmlns:ndm=\"" + NDM + "\"><ndm:networkName>NOSUCH"
      + "</ndm:networkName><ndm:findConnectedComponents/></ndm:networkAnalysisRequest>"));
    try (Connection conn = Database.connect(null)) {
      assertThrows(java.rmi.RemoteException.class, () -> new NetworkWSHandler().makeSpatialRequest(
        parser.getDocument().getDocumentElement(), null, (oracle.jdbc.OracleConnection) conn, new java.util.Hashtable()));
    }
  }
}
