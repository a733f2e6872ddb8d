/*
 * Serves network analysis requests over HTTP. At initialization it sends log output to a file,
 * loads a configuration file into ConfigManager and looks up one database connection, held in conn
 * and shared by every request. GET and POST are routed by parameters: restart=true reruns shutdown
 * then startup, and connection=true lets a networkAdmin caller replace the connection. Any other
 * request is read as an XML body and parsed with a schema built from a bundled XSD. The result is
 * passed with conn to XMLNetworkManager, and the returned DOM is serialized as the response.
 * Errors are written as ndm:Error elements, with a status header or code.
 */
package oracle.spatial.network.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.util.Logger;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

public class NetworkServlet extends HttpServlet {
  private static final Logger logger = Logger.getLogger(NetworkServlet.class
      .getName());
  private static final String NETWORK_DB_JNDI_NAME = "jdbc/NDMProxyConnectionCoreDS";
  private static final String NETWORK_ANALYSIS_SCHEMA = "oracle/spatial/network/xml/networkAnalysis.xsd";
  private static final String NETWORK_ADMIN_ROLE = "networkAdmin";

  /**
   * Shared by all request threads; setConnection replaces it and shutdown closes it.
   */
  private OracleConnection conn = null;

  public void init() throws ServletException {
    super.init();
    startup();
    logger.info("Oracle Spatial NDM NetworkServlet initialized!");
  }

  private void startup() throws ServletException {
    ServletConfig config = getServletConfig();
    String realPath = config.getServletContext().getRealPath("/");

    // get log file
    String logFile = config.getInitParameter("logFile");
    // Without a logFile init parameter, the log goes to WEB-INF/log/network.log under the web
    // application's real path. If the file cannot be opened, startup continues with only a console
    // message.
    if (logFile == null)
      logFile = realPath + File.separator + "WEB-INF" + File.separator + "log"
          + File.separator + "network.log";
    try {
      Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(logFile)));
    } catch (Exception e) {
    	System.out.println("Configure log file failed!");
    	e.printStackTrace();
    }
    
    // initialize configuration
    String configFile = config.getInitParameter("configFile");
    if (configFile == null) {
      configFile = realPath + File.separator + "WEB-INF" + File.separator
          + "config" + File.separator + "LODConfigs.xml";
    }

    FileInputStream fis = null;
    // A missing config file is only logged, so fis stays null and loadConfig is still called. Any
    // failure there is also just logged, and startup goes on to the connection step.
    try {
      fis = new FileInputStream(configFile);
    } catch (Exception e) {
      logger.warn("Cannot find NDM configuration file: " + configFile);
      logger.info(e);
    }

    try {
      ConfigManager.getConfigManager().loadConfig(fis);
    } catch (Exception e) {
      logger.error("Load NDM configuration failed!");
      logger.error(e);
    }

    // initialize db connection

    try {
      // setDBConnection catches every exception itself, so a failed lookup leaves conn null
      // without stopping initialization.
      setDBConnection();
    } catch (SQLException e) {
      logger.fatal("Set database connection failed!");
      logger.error(e);
      throw new ServletException(e);
    }
    logger.info("Oracle Spatial NDM NetworkServlet started!");
  }

  /**
   * @throws SQLException
   */
  private void setDBConnectionTmp() throws SQLException {
    OracleDataSource ds     = new OracleDataSource();
    String jdbcUrl = "jdbc:oracle:thin:@localhost:11010:spatial";
    String user = "mdnetwork";
    String passwd = "<password>";
    
    ds.setURL(jdbcUrl);
    ds.setUser(user);
    ds.setPassword(passwd);
    conn = (OracleConnection) ds.getConnection();
    logger.info("DB connection set to " + jdbcUrl + "/" + user);
  }
  
  private void setDBConnection() throws SQLException {
    try {
      // Takes one connection from the container data source, and it is kept for the servlet's
      // lifetime rather than per request.
      DataSource ds = (DataSource) new InitialContext().lookup(NETWORK_DB_JNDI_NAME);
      conn = (OracleConnection) ds.getConnection();
    } catch (Exception e1) {
      System.out.println("data source 2 not found.");
      logger.error(e1);
    }
  }

  private void shutdown() {
    closeConnection();
    logger.info("Oracle Spatial NDM NetworkServlet shutdown!");
  }

  /**
   * Runs when the container unloads the servlet; shutdown closes the shared connection first.
   */
  public void destroy() {
    shutdown();
    logger.info("Oracle Spatial NDM NetworkServlet destroyed!");
  }

  /**
   * GET is handled exactly like POST, so the same parameters select restart, a connection change
   * or analysis.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // The checks run in order, so restart wins when both flags are true. A request with neither
    // set to "true" is treated as analysis.
    String param = request.getParameter("restart");
    if (param != null && param.equals("true")) {// restart servlet
      doRestart(request, response);
      return;
    }
    param = request.getParameter("connection");
    if (param != null && param.equals("true")) {// set new connection
      doSetConnection(request, response);
      return;
    }
    doNetworkAnalysis(request, response);
  }

  /**
   * Reads line by line and ends every line, the last included, with '\n', so "\r\n" endings become
   * "\n". Decoding uses the platform default charset. If reading fails, the error is logged and
   * null is returned.
   */
  private String streamToString(InputStream is) {

    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      StringBuffer stringBuffer = new StringBuffer();
      String line = in.readLine();
      while (line != null) {
        stringBuffer.append(line).append('\n');
        line = in.readLine();
      }
      return stringBuffer.toString();
    } catch (Exception e) {
      logger.error(e);
    }
    return null;
  }

  /**
   * Process network analysis request
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doNetworkAnalysis(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    // The body is buffered into a string so it can be logged. It is then rewrapped as bytes for
    // the parser, and getBytes uses the same default charset as the reader.
    InputStream in = request.getInputStream();
    String xmlIn = streamToString(in);
    logger.info(xmlIn);
    XMLElement networkElm = null;
    if (xmlIn != null) {
      in = new ByteArrayInputStream(xmlIn.getBytes());
      networkElm = streamToElement(in, NETWORK_ANALYSIS_SCHEMA);
    }
    // Null covers both an unreadable body and any parse or schema failure in streamToElement;
    // either way the client gets 400 with an ndm:Error body.
    if (networkElm == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      this.addErrorMessage("Invalid network analysis request", response.getWriter());
      return;
    }
    String outXML = null;
    try {
      // Failures here become a ServletException, so the container, not this method, produces the
      // error response.
      outXML = xmlToString(XMLNetworkManager.getXMLNetworkManager()
          .performAnalysis(conn, networkElm));
      response.getWriter().append(outXML);
    } catch (Exception e) {
      logger.error(e);
      throw new ServletException(e);
    }
  }

  /**
   * Handle restart request for this servlet
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doRestart(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    // shutdown must run before startup, so the current connection is closed before a new JNDI
    // lookup. The outcome goes in the status header, and failure text also goes in the body.
    response.setContentType("text/xml");
    PrintWriter pw = response.getWriter();

    try {
      shutdown();
      startup();
      response.setHeader("status", "successful");
    } catch (Exception e) {
      logger.error("Restarting NetworkServlet failed!");
      logger.error(e);
      response.setHeader("status", "failed");
      this.addErrorMessage("Restarting NetworkServlet failed - "
          + e.getMessage(), pw);
    }
  }

  /**
   * Handle set new DB connection for this servlet
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doSetConnection(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/xml");
    PrintWriter pw = response.getWriter();

    // The role check relies on the container's authentication. Callers outside networkAdmin get
    // 403 and the shared connection is left untouched.
    if (!request.isUserInRole(NETWORK_ADMIN_ROLE)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      response.setHeader("status", "failed");
      this.addErrorMessage("Set connection in NetworkServlet refused - the user is not a "
          + NETWORK_ADMIN_ROLE, pw);
      return;
    }
    try {
      // Connection details come straight from request parameters. If connecting fails, the
      // previous connection has already been closed by setConnection.
      String url = request.getParameter("databaseUrl");
      String user = request.getParameter("databaseUser");
      String passwd = request.getParameter("databasePassword");
      setConnection(url, user, passwd);
      response.setHeader("status", "successful");
    } catch (Exception e) {
      logger.error("Set connection in NetworkServlet failed!");
      logger.error(e);
      response.setHeader("status", "failed");
      this.addErrorMessage("Set connection in NetworkServlet failed - "
          + e.getMessage(), pw);
    }
  }

  /**
   * Any error, including a null conn, is logged rather than thrown, so shutdown and doRestart
   * continue past this call.
   */
  private void closeConnection() {
    try {
      conn.close();
    } catch (Exception e) {
      logger.error("Error closing connection in NDM NetworkServlet!");
      logger.error(e);
    }
  }

  private void setConnection(String url, String user, String passwd)
      throws SQLException {
    if (conn != null)
      closeConnection();
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(url);
    ds.setUser(user);
    ds.setPassword(passwd);
    conn = (OracleConnection) ds.getConnection();
  }

  /**
   * Callers set the status code or header themselves; this only writes the body element.
   */
  private void addErrorMessage(String m, PrintWriter pw) {
    pw.append("<ndm:Error>" + m + "</ndm:Error>");
  }

  /**
   * Parsing an input stream to a XMLElement using given schema file
   * 
   * @param is
   * @param schemaLocation
   * @return
   */
  private static XMLElement streamToElement(InputStream is,
      String schemaLocation) {
    try {
      // The schema is loaded from the classpath and rebuilt on every call. A missing resource,
      // parse error or schema mismatch is logged and yields null.
      URL schemaUrl = NetworkServlet.class.getClassLoader().getResource(schemaLocation);
      XSDBuilder builder = new XSDBuilder();
      XMLSchema mySchema = builder.build(schemaUrl);

      DOMParser p = new DOMParser();
      p.setPreserveWhitespace(false);
      p.setValidationMode(3);
      p.setXMLSchema(mySchema);
      p.parse(is);
      // The document's first child is returned as the request root element.
      return (XMLElement) p.getDocument().getFirstChild();
    } catch (Exception e) {
      logger.error(e);
    }
    return null;
  }

  /**
   * Uses a default Transformer to copy the DOM subtree into bytes, then decodes them with the
   * platform default charset. On failure it prints the stack trace and returns null.
   */
  public static String xmlToString(Node root) {
    TransformerFactory transfac = TransformerFactory.newInstance();
    try {
      Transformer trans = transfac.newTransformer();
      javax.xml.transform.Source source = new DOMSource(root);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamResult result = new StreamResult(out);
      trans.transform(source, result);
      return out.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

}
