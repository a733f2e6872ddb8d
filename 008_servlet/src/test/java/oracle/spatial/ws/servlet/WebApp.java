package oracle.spatial.ws.servlet;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configurations;
import org.eclipse.jetty.webapp.WebAppContext;

// the 008 web app (web.xml, jetty-env.xml, WSConfig.xml) in Jetty with the samples loaded
class WebApp {
  static Server start() throws Exception {
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    Configurations.setServerDefault(server).add("org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    WebAppContext app = new WebAppContext("src/main/webapp", "/");
    app.addOverrideDescriptor("src/test/resources/sample-web.xml");
    server.setHandler(app);
    server.start();
    return server;
  }

  static String url(Server server, String path) {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
  }
}
