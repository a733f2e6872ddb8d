package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.util.Base64;

/**
 * <p>
 * Creating a map request is done by creating theXML map request that contains 
 * the necessary elements such as map output size (width and height) and map 
 * method (see below) then sending the XML map request to the mapping server 
 * and receiving the map image through the ElocationMap object.
 * </p> 
 * <p>
 * There are two types of map requests, however, one applies to a zoom level 
 * and the second to a scale defined value.
 * </p>
 */
public class ElocationMapper {

	int width;
	int height;
	double mapsize;
	int zoomLevel;
	double centerX, centerY;
	double markerX, markerY;

	boolean drawMarker = true;
	boolean olderVersion = false;
	String mapperURL;
	String dataSource;
	String basemap = "us_base";
	String mapFormat="GIF_URL";  //"GIF_DATA" "JPEG_URL" "JPEG_DATA" "PNG_URL" "PNG_DATA"

	/*
	 * "GIF_URL" returns a URL of the map image, "GIF_DATA"
	 * returns the raw image data. "GIF_URL" is the default.
	 */


	String proxyHost = null;
	String proxyPort = null;
	String proxyUsername = null;
	String proxyPassword = null;

	/**
	 * These are static, so the title and the map sizes are shared by every ElocationMapper in the
	 * JVM.
	 */
	static String mapTitle = "";
	static int smallMapWidth = 400;
	static int smallMapHeight = 300;
	static int bigMapWidth = 800;
	static int bigMapHeight = 600;

	/**
	 * Constructs an ElocationMapper to submit map requests to the eLocation Mapping server
	 * @param mapperURL	the URL of the eLocation Mapping server
	 * @param dataSource the name of the data source
	 * @param basemap the name of the base map, e.g. us_base
	 * @param mapFormat one of the strings "GIF_URL", "GIF_DATA", "JPEG_URL", "JPEG_DATA", "PNG_URL", "PNG_DATA"
	 * @param proxyHost the host name or IP address of the proxy server
	 * @param proxyPort the port number of the proxy	
	 * @param proxyUsername the proxy user name
	 * @param proxyPassword the proxy password
	 */
	public ElocationMapper(
			String mapperURL,
		String dataSource,
		String basemap,
			String mapFormat,
			String proxyHost,
			String proxyPort,
			String proxyUsername,
			String proxyPassword
		) {

		this.mapperURL = mapperURL;
			this.mapFormat = mapFormat;
		this.dataSource = dataSource;
		// A null or empty data source selects the older request form: no datasource attribute, and
		// a zoom level in place of a map size.
		if ((dataSource == null) || (dataSource.length() == 0)) olderVersion = true;
		// A null or empty basemap falls back to "us_base".
		if ((basemap == null) || (basemap.length() == 0)) this.basemap = "us_base";
		else this.basemap = basemap;

			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.proxyUsername = proxyUsername;
			this.proxyPassword = proxyPassword;

	}


	/**
	 * Title, basemap, data source and format go into XML attributes without escaping. They must
	 * not contain quotes, '<' or '&', and they must be ASCII because the body is sent with
	 * writeBytes.
	 */
	private String createXMLMapRequest(double mapsize, int width, int height, double centerX, double centerY, double markerX, double markerY)
	{
		String xmlMapRequest = "";

		if (!drawMarker) {
			//directly put the center in the map
			//one kind of request without marker
			xmlMapRequest = "xml_request="
					+ "<?xml version=\"1.0\" standalone=\"yes\"?><map_request wmtver=\"1.0.0\" title=\""
					+ mapTitle
					+ "\" basemap=\""
					+ basemap
					+ "\" ";
			if (!olderVersion) xmlMapRequest = xmlMapRequest + "datasource=\"" + dataSource + "\" ";
			xmlMapRequest = xmlMapRequest
			+ "width=\"" + width 
			+ "\" height=\"" + height
			+ "\" bgcolor=\"#a6caf0\" antialiase=\"true\" format=\"" 
				+ mapFormat
				+ "\">\n";
// The older form sends mapsize truncated to an int zoom level, so 4.7 becomes zoom="4". Otherwise
// mapsize is sent as the extent size.
if (!olderVersion) {
	xmlMapRequest = xmlMapRequest + "<center size=\""
	+ mapsize + "\">";
			}
			else {
			xmlMapRequest = xmlMapRequest + "<center zoom=\""
				+ (int) mapsize + "\">";
			}
			xmlMapRequest = xmlMapRequest + "<geoFeature>"
			+ "<property typeName=\"render_style\" type=\"int\" size=\"12\">20001</property>"
					+ "<geometricProperty typeName=\"center\"><point><coordinates>" 
					+ centerX + "," + centerY + "</coordinates></point></geometricProperty>" 
					+ "</geoFeature></center></map_request>";
		}
		else {
			//another kind of request with marker, to put in center and mark with a star
			xmlMapRequest = "xml_request="
					+ "<?xml version=\"1.0\" standalone=\"yes\"?><map_request wmtver=\"1.0.0\" title=\""
					+ mapTitle
					+ "\" basemap=\""
					+ basemap
					+ "\" ";
			if (!olderVersion) xmlMapRequest = xmlMapRequest + "datasource=\"" + dataSource + "\" ";
			xmlMapRequest = xmlMapRequest
			+ "width=\"" + width 
			+ "\" height=\"" + height
			+ "\" bgcolor=\"#a6caf0\" antialiase=\"true\" format=\"" 
				+ mapFormat
				+ "\">\n";
if (!olderVersion) {
	xmlMapRequest = xmlMapRequest + "<center size=\""
	+ mapsize + "\">";
			}
			else {
			xmlMapRequest = xmlMapRequest + "<center zoom=\""
				+ (int) mapsize + "\">";
			}
			// The map is centered on (centerX, centerY) while a star marker is drawn at (markerX,
			// markerY); the two points may differ.
			xmlMapRequest = xmlMapRequest
			+ "<geoFeature>"
			+ "<geometricProperty typeName=\"center\"><point><coordinates>"
					+ centerX + "," + centerY 
					+ "</coordinates></point></geometricProperty>"
					+ "</geoFeature></center>"
					+ "<geoFeature render_style=\"m.star\" size=\"12\">"
					+ "<geometricProperty typeName=\"center\"><point><coordinates>" 
					+ markerX + "," + markerY 
					+ "</coordinates></point></geometricProperty>"
					+ "</geoFeature></map_request>";
		}
		return xmlMapRequest;
	}


	private ElocationMap getMap(double mapsize, int width, int height, double centerX, double centerY) {
		// Uses the center as the marker position.
		return getMap(mapsize, width, height, centerX, centerY, centerX, centerY, false);
	}

	/**
	 * Submits a XML map request to the eLocation Mapping server and return the requested information of the map image if successful.
	 * @param mapsize the size of the map extent, or the zoom level for a server without data source
	 * @param width the pixel width of the map image
	 * @param height the pixel height of the map image
	 * @param centerX the X coordinate of the center of the map image
	 * @param centerY the Y coordinate of the center of the map image
	 * @param markerX the X coordinate of the marker to be highlighted
	 * @param markerY the Y coordinate of the marker to be highlighted
	 * @return an ElocationMap object that contains a URL for the map image, or null if unsuccessful
	 */
	public ElocationMap getMap(double mapsize, int width, int height, double centerX, double centerY, double markerX, double markerY) {
		return getMap(mapsize, width, height, centerX, centerY, markerX, markerY, true);
	}

	/**
	 * Sends the request and reads map_response. Returns null when the request cannot be sent, or
	 * when the reply does not parse or has no map_content.
	 */
	private ElocationMap getMap( double mapsize, int width, int height, double centerX, double centerY,
								double markerX, double markerY, boolean isMarked)
	{
		String xmlMapRequest = createXMLMapRequest(mapsize, width, height, centerX, centerY, markerX, markerY);

		DataInputStream datainputstream = null;
		URLConnection urlconnection = null;
		DataOutputStream dataoutputstream = null;

		// System properties are JVM-wide, so the proxy set here also applies to every later
		// connection in the process.
		if (proxyHost != null) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			if (proxyPort != null) System.getProperties().put("proxyPort", proxyPort);
		}

		//--CONNECT
		try
		{
			urlconnection = (new URL(mapperURL)).openConnection();
			urlconnection.setDoInput(true);
			urlconnection.setDoOutput(true);
			urlconnection.setUseCaches(false);
			urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			if (proxyUsername != null) {
				String credentials = proxyUsername + ":" + proxyPassword;
				urlconnection.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
			}

			dataoutputstream = new DataOutputStream(urlconnection.getOutputStream());

			dataoutputstream.writeBytes(xmlMapRequest);

			dataoutputstream.flush();

			dataoutputstream.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return null;
		}

		//--FETCH THE DATA (at most 4096 bytes)
		datainputstream = null;
		// A reply of N bytes, with N under 4096, ends with EOFException while i equals N, so
		// exactly N bytes are kept. A longer reply is cut at 4096 bytes, so the whole response
		// must fit in that size.
		byte[] responseBytes = new byte[4096];
		int i = 0;


		try
		{
			datainputstream = new DataInputStream(urlconnection.getInputStream());
			for (;i<1024*4; i++) {
				responseBytes[i] = datainputstream.readByte();
			}
		}
		catch (EOFException eofexception) {  }
		catch (IOException ioe) { ioe.printStackTrace(); }
		finally {
			if (datainputstream != null) try { datainputstream.close(); } catch (IOException e) {}
		}

		// Decodes with the platform default charset.
		String resultStr = new String(responseBytes, 0, i);

		XMLDocument document = null;
		DOMParser parser = new DOMParser();

		ByteArrayInputStream is = new ByteArrayInputStream(resultStr.getBytes());
		// no validation
		parser.setValidationMode(0);
		try 
		{
			parser.parse(is); 

			document = parser.getDocument();
		} 
		catch (SAXParseException spe) 
		{ 
			spe.printStackTrace();
		}
		catch (SAXException se) 
		{  
			se.printStackTrace();
		}
		catch (IOException ioe) 
		{  
			ioe.printStackTrace();
		}

		double cX = 0.0, cY = 0.0;
		double lowerleftx = 0.0, lowerlefty = 0.0, upperrightx = 0.0, upperrighty = 0.0;
		String contentUrl = "";


		if (document != null) {
			try {
				// A reply without map_content gives null.
				XMLNode node = (XMLNode)document.selectNodes( "/map_response/map_image/map_content" ).item( 0 );
				if (node == null) return null;
				contentUrl = ((XMLElement)node).getAttribute( "url" );
				// The box text holds lower-left x, lower-left y, upper-right x and upper-right y,
				// split on commas or spaces. For example, "-122.5,37.7,-122.3,37.9" gives a center
				// of (-122.4, 37.8).
				node = (XMLNode)document.selectSingleNode( "/map_response/map_image/box/coordinates" );
				if (node != null) node = (XMLNode)node.getFirstChild();
				if (node != null && node.getNodeValue() != null) {
					String mbrString = node.getNodeValue();
					StringTokenizer t = new StringTokenizer(mbrString, ", ");
					lowerleftx = Double.valueOf(t.nextToken()).doubleValue();
					lowerlefty = Double.valueOf(t.nextToken()).doubleValue();
					upperrightx = Double.valueOf(t.nextToken()).doubleValue();
					upperrighty = Double.valueOf(t.nextToken()).doubleValue();
					cX = (lowerleftx + upperrightx) / 2.0;
					cY = (lowerlefty + upperrighty) / 2.0;
					return new ElocationMap(contentUrl, cX, cY, lowerleftx, lowerlefty, upperrightx, upperrighty);
				} else {
					// A box that is missing or has no text value still returns the image URL, with
					// every coordinate set to 0.0.
					return new ElocationMap(contentUrl, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
				}
			}
			catch (XSLException exception) {  exception.printStackTrace();  return null;}
		}


		// Reached when the reply could not be parsed into a document.
		return null;
	}


	/**
	 * Set the title to be shown on all maps.
	 * @param mapTitle allowable to be a null string.
	 */
	public static void setMapTitle(String mapTitle) {
		// A null title is stored as "" so the title attribute never holds "null".
		if (mapTitle == null) {
			ElocationMapper.mapTitle = "";
		} else {
			ElocationMapper.mapTitle = mapTitle;
		}
	}

	/**
	 * Sets the pixel width and height of the small map
	 * @param width pixel width of the small map
	 * @param height pixel height of the small map
	 */
	public static void setSmallMapSize(int width, int height) {
		// Values are stored without range checks and apply to all instances.
		smallMapWidth = width;
		smallMapHeight = height;
	}

	/**
	 * Sets the pixel width and height of the big map
	 * @param width pixel width of the big map
	 * @param height pixel height of the big map
	 */
	public static void setBigMapSize(int width, int height) {
		bigMapWidth = width;
		bigMapHeight = height;
	}	

	/**
	 * Gets the pixel width of the small map
	 * @return pixel width of the small map
	 */
	public static int getSmallMapWidth() {
		return smallMapWidth;
	}	

	/**
	 * Gets the pixel width of the big map
	 * @return pixel width of the big map
	 */
	public static int getBigMapWidth() {
		return bigMapWidth;
	}		

}
