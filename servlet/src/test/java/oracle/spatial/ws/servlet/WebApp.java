/*
 * Starts Jetty on a free loopback port, serving src/main/webapp with the JNDI environment
 * configurations added. Before that it points the database at the scripts that create the WFS
 * tables, their samples and the sample network.
 */
package oracle.spatial.ws.servlet;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configurations;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.database.Database;

// the servlet web app (web.xml, jetty-env.xml, WSConfig.xml) in Jetty with the samples loaded
class WebApp {
  static Server start() throws Exception {
    // The property is set before start so that it is in place when the web app first opens the
    // database.
    System.setProperty(Database.SCRIPTS_PROPERTY, "oracle/spatial/ws/wfs_tables.sql,oracle/spatial/ws/wfs_sample.sql,"
      + "oracle/spatial/network/xml/sample_network.sql");
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    Configurations.setServerDefault(server).add("org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    WebAppContext app = new WebAppContext("src/main/webapp", "/");
    server.setHandler(app);
    server.start();
    return server;
  }

  static String url(Server server, String path) {
    // The server was bound to port 0, so the real port is read back from its first connector.
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
  }
}
