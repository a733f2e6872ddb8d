package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;

import oracle.xml.parser.v2.DOMParser;

//
// The front end of the components: one agent pool per kind of component, built from the
// init-params geocoder, mapper and router (one or more URLs each). A posted xml_request goes to
// an agent of the kind its root element names and the component's reply comes back as is; a
// request without xml_request gets the status of every agent.
//
public class Dispatcher extends HttpServlet {
  // mails the alerts of the pools and their daemons; null sends none
  public static Mailer mailer = null;

  Hashtable<String, AgentPool> pools = new Hashtable<String, AgentPool>();

  public void init() {
    String host = getInitParameter("mail.host");
    if (host != null && host.length() > 0)
      mailer = new Mailer(host, Integer.parseInt(getInitParameter("mail.port")),
                          getInitParameter("mail.from"), getInitParameter("mail.to"));
    addPool("geocode_request", "geocoder", GeocoderAgent::new);
    addPool("map_request", "mapper", MapperAgent::new);
    addPool("route_request", "router", RouterAgent::new);
  }

  void addPool(String request, String kind, Function<String, Agent> agent) {
    AgentPool pool = new AgentPool();
    String urls = getInitParameter(kind);
    for (String url : (urls == null ? "" : urls).trim().split("[\\s,]+"))
      if (url.length() > 0)
        pool.addAgent(agent.apply(url));
    pool.spawnDaemon();
    pools.put(request, pool);
  }

  public void destroy() {
    for (AgentPool pool : pools.values())
      pool.destroy();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doPost(req, resp);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    req.setCharacterEncoding("UTF-8");
    String xml = req.getParameter("xml_request");
    String reply;
    try {
      reply = xml == null ? status() : forward(xml);
    } catch (LBSException e) {
      reply = "<lbs_exception>" + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</lbs_exception>";
    }
    resp.setContentType("text/xml; charset=UTF-8");
    resp.getWriter().write(reply);
  }

  String status() {
    StringBuffer buffer = new StringBuffer("<dispatcher_status>");
    for (AgentPool pool : pools.values()) {
      String[] status = pool.reportAgentStatus();
      for (int i = 0; status != null && i < status.length; i++)
        buffer.append(status[i]);
    }
    return buffer.append("</dispatcher_status>").toString();
  }

  // sends the request to the next live agent of its kind; one that fails is marked dead until the
  // pool's daemon finds it alive again
  String forward(String xml) throws LBSException {
    String kind;
    try {
      DOMParser parser = new DOMParser();
      parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      kind = parser.getDocument().getDocumentElement().getTagName();
    } catch (Exception e) {
      throw new LBSException(LBSException.DISPATCHER, "The request is not XML.", e);
    }
    AgentPool pool = pools.get(kind);
    if (pool == null)
      throw new LBSException(LBSException.DISPATCHER, "Unknown request: " + kind);
    for (int i = 1; ; i++) {
      Agent a = pool.getAgent();
      try {
        return Agent.sendRequest(a.getURL(), xml);
      } catch (Exception e) {
        a.markDead();
        if (i >= pool.size())
          throw new LBSException(LBSException.DISPATCHER, "No agent answered.", e);
      }
    }
  }
}
