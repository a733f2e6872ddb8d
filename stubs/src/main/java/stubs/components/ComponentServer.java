/*
 * Reads the place list once in the constructor and shares it, unchanged, with every request, all
 * of which go to one handler: the path /image draws the picture from its query parameters, and any
 * other path URL-decodes the posted body, parses it as XML and picks geocode, map or route by the
 * root tag. Replies are built as XML strings, with attribute values escaped by attr. Any
 * exception, such as an unknown root tag or an unparsable number, becomes a 400 reply that holds
 * the exception's text.
 */
package stubs.components;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the remote components that the elocation web pages and dispatcher talk to: a geocoding
 * server, a map renderer and a route server, on one HTTP server bound to 127.0.0.1. A post of
 * xml_request=... is answered by the request's root element:
 * - geocode_request: the us_form1 address is looked up in addresses.txt. A place matches when its
 *   name, its street (house number and street) and its last line (city, state, postal code) hold
 *   all the words given for each; up to multimatch_number matches. match_code is 1 for a street,
 *   2 for a name, 10 for a last line alone; error_message flags what was given ('#' house number,
 *   'E','N' street, 'U','T' last line).
 * - map_request: the box is computed from the centre, the size (degrees of latitude; a zoom level
 *   z is taken as 60 * 0.3^z degrees) and the image's proportions. The image is a blank one of the
 *   asked size and background colour, drawn by this server at /image.
 * - route_request: both ends are looked up as above; the distance (miles) is the great-circle
 *   distance and the time (minutes) assumes 55 mph for road preference HIGHWAY, 30 mph otherwise.
 *   An end that is not found gives "Route not found".
 * Start: java -cp stubs-1.0.jar stubs.components.ComponentServer [port], or -Dcomponents.port.
 */
public class ComponentServer
{
  private static final Map<String, String> SHORT = Map.of("AVENUE", "AVE", "STREET", "ST",
    "ROAD", "RD", "BOULEVARD", "BLVD", "PLACE", "PL", "DRIVE", "DR", "BUILDING", "BLDG");
  private final List<String[]> places = new ArrayList<>();
  private final HttpServer server;

  public ComponentServer(int port) throws IOException
  {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
      ComponentServer.class.getResourceAsStream("addresses.txt"), StandardCharsets.UTF_8)))
    {
      for (String line; (line = in.readLine()) != null;)
        if (!line.startsWith("#") && !line.isBlank())
          places.add(line.split("\\|"));
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(r ->
    {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  public static void main(String[] args) throws IOException
  {
    int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("components.port", "8099"));
    new ComponentServer(port);
    System.out.println("Components answer at http://127.0.0.1:" + port + "/");
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      if (ex.getRequestURI().getPath().equals("/image"))
      {
        image(ex);
        return;
      }
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (body.startsWith("xml_request="))
        body = body.substring(12);
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(URLDecoder.decode(body, StandardCharsets.UTF_8))))
        .getDocumentElement();
      String base = "http://" + ex.getRequestHeaders().getFirst("Host");
      String reply;
      if (root.getTagName().equals("geocode_request"))
        reply = geocode(root);
      else if (root.getTagName().equals("map_request"))
        reply = map(root, base);
      else if (root.getTagName().equals("route_request"))
        reply = route(root, base);
      else
        throw new IllegalArgumentException("unknown request " + root.getTagName());
      send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply);
    } catch (Exception e)
    {
      send(ex, 400, "text/plain; charset=UTF-8", String.valueOf(e));
    }
  }

  private String geocode(Element request)
  {
    Element form = first(request, "us_form1");
    String n = first(request, "input_address").getAttribute("multimatch_number");
    if (n.isEmpty())
      n = first(request, "input_location").getAttribute("multimatch_number");
    List<String[]> found = lookup(form);
    int count = Math.min(found.size(), n.isEmpty() ? 10 : Integer.parseInt(n));
    List<String> street = words(form.getAttribute("street"));
    boolean name = !words(form.getAttribute("name")).isEmpty();
    boolean lastline = !words(form.getAttribute("lastline")).isEmpty();
    String code = !street.isEmpty() ? "1" : name ? "2" : "10";
    String flags = "????" + (!street.isEmpty() && street.get(0).matches("\\d+") ? "#" : "?")
      + (street.isEmpty() ? "??" : "EN") + (lastline ? "UT" : "??") + "?";
    StringBuilder xml = new StringBuilder("<geocode_response><geocode id=\"1\" match_count=\"" + count + "\">");
    for (int i = 0; i < count; i++)
    {
      String[] p = found.get(i);
      xml.append("<match sequence=\"" + i + "\"" + attr("longitude", p[6]) + attr("latitude", p[7])
        + attr("match_code", code) + attr("error_message", flags) + "><output_address"
        + attr("name", p[0]) + attr("house_number", p[1]) + attr("street", p[2])
        + attr("builtup_area", p[3]) + attr("order1_area", p[4]) + attr("postal_code", p[5])
        + attr("country", "US") + "/></match>");
    }
    return xml.append("</geocode></geocode_response>").toString();
  }

  private String map(Element request, String base)
  {
    int w = Integer.parseInt(request.getAttribute("width"));
    int h = Integer.parseInt(request.getAttribute("height"));
    Element center = first(request, "center");
    String[] xy = first(center, "coordinates").getTextContent().trim().split("[ ,]+");
    double cx = Double.parseDouble(xy[0]), cy = Double.parseDouble(xy[1]);
    double size = center.hasAttribute("size") ? Double.parseDouble(center.getAttribute("size"))
      : 60 * Math.pow(0.3, Integer.parseInt(center.getAttribute("zoom")));
    double dx = size * w / h / 2, dy = size / 2;
    return "<map_response><map_image><map_content" + attr("url", image(base, request))
      + "/><box srsName=\"default\"><coordinates>" + (cx - dx) + "," + (cy - dy) + " " + (cx + dx)
      + "," + (cy + dy) + "</coordinates></box><xfm" + attr("width", w) + attr("height", h)
      + "/></map_image></map_response>";
  }

  private String route(Element request, String base)
  {
    String[] from = end(request, "start_location"), to = end(request, "end_location");
    if (from == null || to == null)
      return "<route_response><RoutingEngineException>Route not found: the "
        + (from == null ? "start" : "end") + " address is unknown</RoutingEngineException></route_response>";
    double lon1 = Math.toRadians(Double.parseDouble(from[6])), lat1 = Math.toRadians(Double.parseDouble(from[7]));
    double lon2 = Math.toRadians(Double.parseDouble(to[6])), lat2 = Math.toRadians(Double.parseDouble(to[7]));
    double miles = 2 * 3958.8 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat2 - lat1) / 2), 2)
      + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2)));
    double minutes = miles / (request.getAttribute("road_preference").equals("HIGHWAY") ? 55 : 30) * 60;
    double bearing = Math.toDegrees(Math.atan2(Math.sin(lon2 - lon1) * Math.cos(lat2),
      Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)));
    String heading = new String[] {"north", "northeast", "east", "southeast", "south", "southwest",
      "west", "northwest"}[(int) Math.round((bearing + 360) % 360 / 45) % 8];
    StringBuilder xml = new StringBuilder("<route_response><route" + attr("id", request.getAttribute("id"))
      + " step_count=\"2\"" + attr("distance", String.format(Locale.ROOT, "%.4f", miles))
      + " distance_unit=\"mile\"" + attr("time", String.format(Locale.ROOT, "%.1f", minutes))
      + " time_unit=\"minute\"");
    for (String map : new String[] {"overview_map", "start_map", "end_map"})
      if (first(request, map) != null)
        xml.append(attr(map, image(base, first(first(request, map), "map_request"))));
    return xml.append("><segment sequence=\"1\"" + attr("instruction", "Start at " + place(from)
      + " and head " + heading) + attr("distance", String.format(Locale.ROOT, "%.4f", miles))
      + "/><segment sequence=\"2\"" + attr("instruction", "Arrive at " + place(to))
      + " distance=\"0.0\"/></route></route_response>").toString();
  }

  private String[] end(Element request, String tag)
  {
    List<String[]> found = lookup(first(first(request, tag), "us_form1"));
    return found.isEmpty() ? null : found.get(0);
  }

  private List<String[]> lookup(Element form)
  {
    List<String> name = words(form.getAttribute("name"));
    List<String> street = words(form.getAttribute("street"));
    List<String> lastline = words(form.getAttribute("lastline"));
    List<String[]> found = new ArrayList<>();
    if (name.isEmpty() && street.isEmpty() && lastline.isEmpty())
      return found;
    for (String[] p : places)
      if (words(p[0]).containsAll(name) && words(p[1] + " " + p[2]).containsAll(street)
        && words(p[3] + " " + p[4] + " " + p[5]).containsAll(lastline))
        found.add(p);
    return found;
  }

  // the upper-case words of a text, long street words in their short form
  private static List<String> words(String text)
  {
    List<String> words = new ArrayList<>();
    for (String w : text.toUpperCase(Locale.ROOT).split("[^A-Z0-9]+"))
      if (!w.isEmpty())
        words.add(SHORT.getOrDefault(w, w));
    return words;
  }

  private static String place(String[] p)
  {
    return p[0] + ", " + p[1] + " " + p[2] + ", " + p[3] + " " + p[4];
  }

  // the URL of the blank image that a map_request asks for
  private static String image(String base, Element mapRequest)
  {
    String format = mapRequest.getAttribute("format").split("_")[0].toLowerCase(Locale.ROOT);
    return base + "/image?width=" + mapRequest.getAttribute("width") + "&height="
      + mapRequest.getAttribute("height") + "&bgcolor=" + mapRequest.getAttribute("bgcolor").replace("#", "")
      + "&format=" + (format.isEmpty() ? "gif" : format);
  }

  private void image(HttpExchange ex) throws IOException
  {
    Map<String, String> q = new HashMap<>();
    for (String kv : ex.getRequestURI().getQuery().split("&"))
      q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
    int w = Integer.parseInt(q.get("width")), h = Integer.parseInt(q.get("height"));
    int[] pixels = new int[w * h];
    Arrays.fill(pixels, q.get("bgcolor").isEmpty() ? 0xffffff : Integer.parseInt(q.get("bgcolor"), 16));
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, w, h, pixels, 0, w);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, q.get("format"), out);
    send(ex, 200, "image/" + q.get("format"), out.toByteArray());
  }

  private static Element first(Element e, String tag)
  {
    return (Element) e.getElementsByTagName(tag).item(0);
  }

  private static String attr(String name, Object value)
  {
    return " " + name + "=\"" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
      .replace("\"", "&quot;") + "\"";
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException
  {
    send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }
}
