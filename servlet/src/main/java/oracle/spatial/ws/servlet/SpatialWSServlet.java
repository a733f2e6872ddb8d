/*
 * Dispatches posted XML requests to handler objects created in init. doPost parses the body, picks
 * the first handler in configured order whose canHandle accepts the root element, borrows a user
 * connection from the pool for that handler's JNDI name, and writes the answer element back as
 * UTF-8 XML. Pools are created lazily on first use and kept in the pools map for the servlet's
 * life, shared by all requests.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.connectionpool.ConnectionPoolImpl;
import oracle.spatial.ws.connectionpool.ProxyConnectionPool;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The web-service host's part that its handlers need: a posted request document goes to the
 * first registered handler that can handle it, on a user connection of the pool for the handler's
 * data source, and the handler's answer is written back. The handlers are the classes the
 * init-param "handlers" names (separated by commas or white space); the user is the request's
 * authenticated user, if any.
 */
public class SpatialWSServlet extends HttpServlet
{
  private static Logger logger = Logger.getLogger("oracle.spatial.ws.servlet.SpatialWSServlet");

  /**
   * The init-param order decides which handler wins when several accept the same request.
   */
  private final List<SpatialWSHandler> handlers = new ArrayList<SpatialWSHandler>();
  private final Hashtable<String, ConnectionPoolImpl> pools =
    new Hashtable<String, ConnectionPoolImpl>();

  public void init() throws ServletException
  {
    // Trimming first stops a leading separator from producing an empty first name; "a.B, c.D"
    // splits into two names. If the init-param is missing, getInitParameter returns null and init
    // fails.
    for (String name : getInitParameter("handlers").trim().split("[,\\s]+"))
    {
      try
      {
        handlers.add((SpatialWSHandler) Class.forName(name).getDeclaredConstructor()
          .newInstance());
      } catch (ReflectiveOperationException e)
      {
        // Wrapping the reflective failure makes the servlet fail to start instead of running with
        // fewer handlers.
        throw new ServletException("Handler " + name + " cannot be created", e);
      }
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    Element request = null;
    try
    {
      DOMParser parser = new DOMParser();
      parser.parse(req.getInputStream());
      request = parser.getDocument().getDocumentElement();
    } catch (SAXException e)
    {
      // A body that is not well-formed XML gets a 400 with the parser's message, and no handler is
      // asked.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return;
    }
    SpatialWSHandler handler = null;
    // The loop stops at the first handler that accepts the request.
    for (int i = 0; handler == null && i < handlers.size(); i++)
      if (handlers.get(i).canHandle(request))
        handler = handlers.get(i);
    if (handler == null)
    {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST,
        "No handler for the request " + request.getLocalName());
      return;
    }
    Element answer = null;
    try
    {
      ConnectionPoolImpl pool = getPool(handler.getConnectionJndiName());
      // With no authenticated user, null is passed and the pool chooses how to open the
      // connection.
      String[] users = req.getRemoteUser() == null ? null : new String[] { req.getRemoteUser() };
      OracleConnection conn = pool.getUserConnection(users, null);
      try
      {
        // A new empty Hashtable is passed for each request, so nothing carries over between
        // requests through it.
        answer = handler.makeSpatialRequest(request, null, conn, new Hashtable());
      } finally
      {
        // Releasing in finally returns the connection to the pool even when the handler throws.
        pool.relinquishUserConnection(conn);
      }
    } catch (SQLException e)
    {
      // An SQLException from getting the pool, the connection or the answer becomes a
      // ServletException for the container.
      throw new ServletException(e);
    }
    if (answer == null)
    {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        "Handler " + handler.getName() + " gave no answer");
      return;
    }
    // The content type is set before the output stream is taken, and the transformer encoding
    // matches the declared charset.
    res.setContentType("text/xml; charset=UTF-8");
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(answer), new StreamResult(res.getOutputStream()));
    } catch (TransformerException e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Synchronized so that two first requests for the same name create only one pool.
   */
  private synchronized ConnectionPoolImpl getPool(String jndiName)
  {
    ConnectionPoolImpl pool = pools.get(jndiName);
    if (pool == null)
    {
      pool = new ProxyConnectionPool(jndiName);
      pools.put(jndiName, pool);
      logger.info("Pool for " + jndiName);
    }
    return pool;
  }
}
