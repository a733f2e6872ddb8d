/*
 * Turns a start and end address into a driving-directions request for a remote routing service,
 * then reads the answer back. getDirection first rejects identical endpoints. It then has
 * createXMLRequest build a route_request XML document and URL-encode it as a form body, POSTs it
 * over a URLConnection, reads the whole reply into memory and parses it with a DOM parser into a
 * RouteResult. Map image sizes are static fields shared by every instance. Failures come back as a
 * RouteResult built from a message string, not as an exception.
 */
package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElocationRouter {
   String roadPreference,routePreference, fromPlaceName, fromStreet, fromLastLine, toPlaceName, toStreet, toLastLine;
   String routerURL, dataSource, basemap, imageFormat = "GIF_URL";
   String proxyHost = null, proxyPort = null, proxyUsername = null, proxyPassword = null;
   
   /**
    * Pixel sizes for the three map requests. They are static, so all instances share them, and
    * createXMLRequest reads them on each call.
    */
   static int overViewMapWidth = 400, overViewMapHeight = 300, 
             startMapWidth = 250, startMapHeight = 200, 
             endMapWidth = 250, endMapHeight = 200;
   
   /**
    * Only stores settings; nothing is contacted until getDirection. A null dataSource leaves out
    * the datasource attribute, and a null proxyHost means no proxy properties are set.
    */
   public ElocationRouter(String routerURL, String dataSource, String basemap, String imageFormat,
                          String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) 
   {
     this.routerURL = routerURL;
     this.dataSource = dataSource;
     this.basemap = basemap;
     this.proxyHost = proxyHost;
     this.proxyPort = proxyPort;
     this.proxyUsername = proxyUsername;
     this.proxyPassword = proxyPassword;
     this.imageFormat = imageFormat;
   }


   /**
    * Builds one route_request with the start as input_location 1 and the end as input_location 2,
    * each in us_form1 form, plus overview, start and end map_request elements. It returns the
    * result as the form body xml_request=<URL-encoded XML>. Preferences are upper-cased and
    * address parts trimmed before escaping.
    */
   protected String createXMLRequest(String roadPreference, String routePreference,
                                     String fromPlaceName, String fromStreet, String fromLastLine, 
                                     String toPlaceName, String toStreet, String toLastLine) {
    // if any values are null, set them as empty string
    if(roadPreference==null) roadPreference="";
    if(routePreference==null) routePreference="";
    if(fromPlaceName==null) fromPlaceName="";
    if(fromStreet==null) fromStreet="";
    if(fromLastLine==null) fromLastLine="";
    if(toPlaceName==null) toPlaceName="";
    if(toStreet==null) toStreet="";
    if(toLastLine==null) toLastLine="";
    
    String fullRequest = "";
    
    fullRequest += "<?xml version=\"1.0\" ?>";
    fullRequest += "<route_request vendor=\"eLocation\" id=\"1\" ";
    // For example, a road preference of highway is sent as road_preference="HIGHWAY".
    fullRequest += "road_preference=\"" + escapeXmlAttribute(roadPreference.toUpperCase()) + "\" ";

    fullRequest += "route_preference=\"" + escapeXmlAttribute(routePreference.toUpperCase()) + "\" "; 

    // base_map and distance_unit are fixed here whatever the constructor got; the basemap field is
    // used only in the map_request elements.
    fullRequest += "base_map=\"us_base\" distance_unit=\"MILE\">";
    
    // starting address
    fullRequest += "<start_location><input_location id=\"1\"><input_address>";

    // we only support form 1 for now
    fullRequest += "<us_form1 " +
                   "name=\"" + escapeXmlAttribute(fromPlaceName.trim()) + "\" " + 
                   "street=\"" + escapeXmlAttribute(fromStreet.trim()) + "\" " + 
                   "lastline=\"" + escapeXmlAttribute(fromLastLine.trim()) + "\">";
    fullRequest += "</us_form1>";
    fullRequest += "</input_address></input_location></start_location>";

    // ending address
    // we only support form 1 for now
    fullRequest += "<end_location><input_location id=\"2\"><input_address>";
    fullRequest += "<us_form1 " +
                   "name=\"" + escapeXmlAttribute(toPlaceName.trim()) + "\" " + 
                   "street=\"" + escapeXmlAttribute(toStreet.trim()) +  "\" " + 
                   "lastline=\"" + escapeXmlAttribute(toLastLine.trim()) + "\">";
    fullRequest += "</us_form1>";
    fullRequest += "</input_address></input_location></end_location>";

    // overview map
    fullRequest += "<overview_map>";
      // The overview map uses the shared overViewMapWidth/overViewMapHeight, which are 400x300
      // unless setOverViewMapSize has been called.
      fullRequest += "<map_request wmtver=\"1.0.0\"  title=\"" + ElocationMapper.mapTitle + "\" ";
      // add datasourse if specified     
      if(dataSource!=null)
         fullRequest += "datasource=\"" + dataSource + "\" ";
      fullRequest += "basemap=\"" + basemap + "\" " + 
                     "width=\"" + overViewMapWidth + "\" " + 
                     "height=\"" + overViewMapHeight + "\" " + 
                     "bgcolor=\"#a6caf0\" " + 
                     "antialiase=\"true\" format=\"" + imageFormat + "\"/>";

    fullRequest += "</overview_map>";

    // starting map
    fullRequest += "<start_map><map_request wmtver=\"1.0.0\" title=\"" + ElocationMapper.mapTitle + "\" ";      
      // add datasourse if specified     
      if(dataSource!=null)
         fullRequest += "datasource=\"" + dataSource + "\" ";
      fullRequest += "basemap=\"" + basemap + "\" " +
                     "width=\"" + startMapWidth + "\" " + 
                     "height=\"" + startMapHeight + "\" " + 
                     "bgcolor=\"#a6caf0\" " + 
                     "antialiase=\"true\" format=\"" + imageFormat + "\" />";
    fullRequest += "</start_map>";

    // ending map
    fullRequest += "<end_map><map_request wmtver=\"1.0.0\" title=\"" + ElocationMapper.mapTitle + "\" ";    
      // add datasourse if specified     
      if(dataSource!=null)
         fullRequest += "datasource=\"" + dataSource + "\" ";
      fullRequest += "basemap=\"" + basemap + "\" " + 
                     "width=\"" + endMapWidth + "\" " + 
                     "height=\"" + endMapHeight + "\" " + 
                     "bgcolor=\"#a6caf0\" " + 
                     "antialiase=\"true\" format=\"" + imageFormat + "\" />";
    fullRequest += "</end_map>";

    fullRequest += "</route_request>";
    try {
      // URL encoding matches the application/x-www-form-urlencoded body and leaves only ASCII
      // characters, which DataOutputStream.writeBytes needs. Java always supports UTF-8, so the
      // catch branch is not reached in practice.
      return "xml_request=" + URLEncoder.encode(fullRequest, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      return "xml_request=" + fullRequest;
    }
  }

  /**
   * Replaces the five XML special characters with entities so attribute text cannot close the
   * quoted value. For example, Smith & "Co" becomes Smith &amp; &quot;Co&quot;. A null value
   * throws NullPointerException, so callers replace nulls first.
   */
  static String escapeXmlAttribute(String value) {
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Treats null as empty and compares after trimming, case-sensitively. null and "  " count as
   * equal, but "Main" and "main" do not.
   */
  private boolean StringsAreSame(String a, String b) {
    if (a==null) a="";
    if (b==null) b="";
    if (a.trim().equals(b.trim())) return true;  
    else return false;
  }

  /**
   * Each failure point returns a RouteResult built from a single message. Only a complete parse
   * reaches the full constructor at the end.
   */
  public RouteResult getDirection(String roadPreference, String routePreference,
                                  String fromPlaceName, String fromStreet, String fromLastLine, 
                                  String toPlaceName, String toStreet, String toLastLine) {
    // Check if from and to address are the same first
    if (StringsAreSame(fromPlaceName,toPlaceName) && StringsAreSame(fromStreet,toStreet) && StringsAreSame(fromLastLine,toLastLine)) {
      return new RouteResult("Start address and end address are the same!");
    }

    // Write XML request
    String xmlRequest = createXMLRequest(roadPreference, routePreference,
                                         fromPlaceName, fromStreet, fromLastLine, 
                                         toPlaceName, toStreet, toLastLine);
    
    // initialize connection object
    URLConnection connection = null;
    DataOutputStream outDataStream = null;
    DataInputStream inDataStream = null;

    // If there is a proxy server in between, we need to set the proxy properties
    if(proxyHost!=null) { 
       // These are JVM-wide system properties, so they stay set after this call and apply to other
       // URL connections in the process.
       System.getProperties().put("proxySet", "true");
       System.getProperties().put("proxyHost", proxyHost);
       if(proxyPort!=null) System.getProperties().put("proxyPort", proxyPort);
    }
    
    try {
      // write http request to lbs server using URLConnection class
      URL routerAddress=new URL(routerURL);
      // For an http URL, enabling output and then calling getOutputStream turns the request into a
      // POST.
      connection=routerAddress.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      // Set Content-Type
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
     
      if(proxyUsername!=null) {
        String credentials = proxyUsername + ":" + proxyPassword;
        // Sends the proxy credentials as a Basic header: Base64 of user:password, with the bytes
        // taken in the platform default charset.
        String strAuth = "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes());
        connection.setRequestProperty("Proxy-Authorization", strAuth);
      }
      
      outDataStream= new DataOutputStream(connection.getOutputStream());
      // send request
      outDataStream.writeBytes(xmlRequest);
      outDataStream.flush();
      outDataStream.close(); 
      
    } catch (IOException ie) {
         ie.printStackTrace(); 
         return new RouteResult("Elocation encountered internal error!\n" + ie);
    }  
    
    // if we have a valid http response
    ByteArrayOutputStream xmlResponse = null;
    // 40000 is only the starting capacity; the buffer grows as needed.
    xmlResponse = new ByteArrayOutputStream(40000);

    try {
      inDataStream = new DataInputStream(connection.getInputStream());
      // readByte throws EOFException at end of stream, and the empty catch below is how this loop
      // ends normally.
      while(true) {
        xmlResponse.write(inDataStream.readByte());
      }
    } catch(EOFException eof) { 
    }
    catch(IOException ie) {
      ie.printStackTrace();
      return new RouteResult("Elocation encountered internal error!\n" + ie);
    }
    finally {
      if (inDataStream != null) try { inDataStream.close(); } catch (IOException e) {}
    }

    // The decoded text is used only for the text checks and error messages; the parser reads the
    // raw bytes.
    String strXmlResponse = xmlResponse.toString(StandardCharsets.UTF_8);

    // Routing failures from the service are found by text search before parsing. That way they get
    // a user-facing message instead of the generic internal error.
    if(strXmlResponse.indexOf("<RoutingEngineException>Route not found")> -1 || 
      strXmlResponse.indexOf("<RoutingEngineException>[REE-0112:")> -1) {
      return new RouteResult("Driving direction can not be found! Please make sure the desctinations are accessible by automobile.");
    }

    // Catch any possible exception encountered
    Exception parseException = null;

    // instantiate parser 
    DOMParser domParser=new DOMParser();
    ByteArrayInputStream bais =  new ByteArrayInputStream(xmlResponse.toByteArray());

    // no validation
    domParser.setValidationMode(0);

    XMLDocument xmlDocument=null;

    boolean encounteredInternalError = false;
    
    // parse lbs xml output
    
    try {
      domParser.parse(bais);
      xmlDocument=domParser.getDocument();
    }
    catch(IOException ie) {
      parseException = ie;
      encounteredInternalError = true;
    }
    catch(SAXException saxe) {
      parseException = saxe;
      encounteredInternalError = true;
    }

    if(encounteredInternalError) {
      StringWriter sw = new StringWriter(1000);
      parseException.printStackTrace(new PrintWriter(sw));
      return new RouteResult("Elocation encountered internal error!\n" + sw.toString());
    }

    //
    // get route result
    // 
    String routeURL=null, startMapURL=null, endMapURL=null;
    String routeDistance=null, routeTime=null;
    int numOfInstructions = 0;
    String[] instructionArray = null, distanceArray = null;
    //
    try
    {
      NodeList list;
      list=xmlDocument.selectNodes("/route_response/route");
      // Exactly one route element is required. With zero or several, the error flag is set, but
      // segment reading still runs and the flag is checked afterwards.
      if (list.getLength()==1)
      {      
        XMLElement element = (XMLElement) list.item(0);
        routeURL = element.getAttribute("overview_map");
        startMapURL = element.getAttribute("start_map");
        endMapURL = element.getAttribute("end_map");
        // truncate route distance a little to display
        routeDistance = truncateFloatNumber(element.getAttribute("distance"));
        routeTime = element.getAttribute("time");
      }
      else 
      {
        encounteredInternalError = true;
      }


      // get number of segment
      list=xmlDocument.selectNodes("/route_response/route/segment");
      // Segments are read in document order into two parallel arrays, so instructionArray[i] and
      // distanceArray[i] describe the same step.
      numOfInstructions = list.getLength();

      // set size of instruction and distance array
      instructionArray = new String [numOfInstructions];
      distanceArray = new String [numOfInstructions];
      
      for(int i=0; i<numOfInstructions; i++) {
        XMLElement element = (XMLElement) list.item(i);
        instructionArray[i] = element.getAttribute("instruction");
        distanceArray[i] = truncateFloatNumber(element.getAttribute("distance"));
      }
    }
    catch(Exception e) {
      // Any runtime failure while walking the DOM, such as a node that is not an XMLElement, ends
      // up in the same error flag.
      encounteredInternalError = true;
    }

    if(encounteredInternalError) {
      // This message carries the raw response text instead of a stack trace.
      return new RouteResult("Elocation encountered internal error!\n" + strXmlResponse);
    }

    // Done. Return result
    return new RouteResult(routeURL, startMapURL,  endMapURL,
                           routeDistance,  routeTime,
                           numOfInstructions, 
                           instructionArray,  distanceArray);
  }

  /**
   * Shortens a decimal string for display by cutting, not rounding. With one integer digit and
   * more than four characters it keeps four characters: 3.14159 becomes 3.14 and 0.0512 becomes
   * 0.05, while 0.00… becomes 0.01. Shorter strings such as 2.5 are kept as they are. With two or
   * more integer digits it keeps at most two decimals, so 12.5 stays 12.5. Strings with no '.', or
   * starting with one, are returned unchanged. Null throws NullPointerException.
   */
  private String truncateFloatNumber (String origNumber) {
    String newNumber = null;
    int index = origNumber.indexOf(".");
    int length = origNumber.length();
    
    // check the length of total number
    // if the integer part is small, we can show a larger part of decimal
    // if it is large, we only want to display small part of decimal
    if (index == 1) { // in this case we can display a larger part of decimal
      if (length>4) { 
        // 0.0054 should mean something is going to happen
        if (origNumber.charAt(0)=='0' && origNumber.charAt(2)=='0' && origNumber.charAt(3)=='0') {
          newNumber = "0.01";
        } 
        else {
          newNumber = origNumber.substring(0,4);
        }
      }
      else newNumber = origNumber;
    }
    else if (index > 1) {
      // e.g. 987.789098 -> 987.78
      //      98.737632 -> 98.73
      newNumber = origNumber.substring(0,Math.min((index+3),length));
    }
    else {
      // there is no '.' in origNumber
      newNumber = origNumber;
    }
    return newNumber;
  }
  ///////////
  // methods to set image sizes
  ///////////
  static public void setStartMapSize(int width, int height) {
    startMapWidth = width;
    startMapHeight = height;
  }
  static public void setEndMapSize(int width, int height) {
    endMapWidth = width;
    endMapHeight = height;
  }
  static public void setOverViewMapSize(int width, int height) {
    overViewMapWidth = width;
    overViewMapHeight = height;
  }

}
