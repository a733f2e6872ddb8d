package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.util.Base64;

/**
 * <p>
 * This class geocodes an address by sending the address to a remote geocoder server and receiving back a GeocodeResult object
 * that contains the address and its spatial coordinates (longitude / latitude). 
 * If a proxy server is needed between the user's machine and the eLocation geocoder server, 
 * the proxy host, port, username and password need to be provided for geocoding a US address.
 * </p>
 */
public class ElocationGeocoder {

	String geocoderURLStr;

	String proxyHost = null;
	String proxyPort = null;
	String proxyUsername = null;
	String proxyPassword = null;


	/**
	 * 
	 * @param geocoderURLStr the geocoder server URL
	 * @param proxyHost the host name or IP address of the proxy server
	 * @param proxyPort the port number of the proxy
	 * @param proxyUsername the proxy user name
	 * @param proxyPassword the proxy password
	 */
	public ElocationGeocoder(String geocoderURLStr,
			String proxyHost,
			String proxyPort,
			String proxyUsername,
			String proxyPassword
	) {
		this.geocoderURLStr = geocoderURLStr;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Builds the form-encoded body: the field name xml_request followed by the XML geocode
	 * request. Only the three address fields are XML-escaped and URL-encoded; the XML markup
	 * around them is sent as is.
	 */
	private String getXMLRequest(LBSAddress address, boolean singleMatch) {
		String xmlRequest = "xml_request=<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request>"
			+ "<address_list><input_location id=\"1\" multimatch_number=\"10\"><input_address";

		// With singleMatch the input_address asks for one match; otherwise the limit of 10 on
		// input_location applies.
		if (singleMatch) {
			xmlRequest = xmlRequest + " multimatch_number=\"1\"";
		}

		// a value that cannot be read or encoded is sent as "null"
		String encodedPlaceName = null;
		// The escaping throws on a null value, so a null field also ends up as "null" in the
		// request.
		try {
			encodedPlaceName = URLEncoder.encode(ElocationRouter.escapeXmlAttribute(address.getPlaceName()), "UTF-8");
		} catch (Exception e) {}
		String encodedLastLineAddress = null;
		try {
			encodedLastLineAddress = URLEncoder.encode(ElocationRouter.escapeXmlAttribute(address.getLastLineAddress()), "UTF-8");
		} catch (Exception e) {}
		String encodedStreetAddress = null;
		try {
			encodedStreetAddress = URLEncoder.encode(ElocationRouter.escapeXmlAttribute(address.getStreetAddress()), "UTF-8");
		} catch (Exception e) {}

		xmlRequest = xmlRequest + 
			"><us_form1 name=\"" + encodedPlaceName +
			"\" street=\"" + encodedStreetAddress +
			"\" lastline=\"" + encodedLastLineAddress + "\"/>";
		xmlRequest = xmlRequest + "</input_address></input_location></address_list></geocode_request>";

		return xmlRequest;
	}

	/**
	 * Submit a geocoding request for a US address using placename (eg Washington Monument), 
	 * street address (eg White House) and lastline address (eg Washington, DC)
	 * @param placeName a place name
	 * @param streetAddress a street address
	 * @param lastLineAddress a last-line address
	 * @param country the country
	 * @return GeocodeResult object, where the attributes are latitude, longitude, matchCode, errorMessage, and if Success, matched address; null if unsuccessful.
	 */	
	public GeocodeResult resolveAddress(
			String placeName, 
			String streetAddress, 
			String lastLineAddress, 
			String country
	)
	{		

		LBSAddress address = new LBSAddress(country, placeName, streetAddress, lastLineAddress);
		return resolveAddress(address, false);
	}

	/**
	 * Submit a geocoding request for an US address.
	 * @param address an address. 
	 * @param singleMatch specifies whether to return one or several matches for a geocoding request
	 * <br> if singleMatch is true, the input address asks for a single match.
	 * <br> if singleMatch is false, up to 10 matches may be returned.
	 * @return GeocodeResult object, where the attributes are latitude, longitude, matchCode, errorMessage, and if Success, matched address; null if unsuccessful.
	 */
	public GeocodeResult resolveAddress(LBSAddress address, boolean singleMatch)
	{
		boolean isError = false;
		String xmlRequest = getXMLRequest(address, singleMatch);
		// System properties are shared by the whole JVM, so this proxy stays set for every later
		// connection in the process; it is never cleared here.
		if (proxyHost != null) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			if (proxyPort != null) System.getProperties().put("proxyPort", proxyPort);
		}

		DataInputStream dis = null;

		URLConnection connection = null;
		DataOutputStream dos = null;

		// connect
		try
		{
			connection = (new URL(geocoderURLStr)).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Basic proxy credentials are the base64 form of "username:password"; a null password
			// is sent as the text "null".
			if (proxyUsername != null) {
				String credentials = proxyUsername + ":" + proxyPassword;
				connection.setRequestProperty("Proxy-Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(credentials.getBytes()));
			}

			// writeBytes keeps only the low byte of each char, so the request has to be ASCII;
			// URL-encoding keeps the user fields ASCII.
			dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(xmlRequest);
			dos.flush();
			dos.close();
		}
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
			return null;
		}

		// fetch the response until the end of the stream
		dis = null;
		// The bytes are kept as sent, for the parser to decode in the reply's own encoding. The loop
		// ends only by exception, and EOFException is the normal end of the reply.
		ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(10000);		
		try {
			dis = new DataInputStream(connection.getInputStream());
			for (;;)
			{
				responseBuffer.write(dis.readByte());
			}
		}
		catch (EOFException eof) {}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		finally {
			if (dis != null) try { dis.close(); } catch (IOException e) {}
		}

		XMLDocument document = null;
		DOMParser parser = new DOMParser();
		ByteArrayInputStream is = new ByteArrayInputStream(responseBuffer.toByteArray());
		// no validation
		parser.setValidationMode(0);
		try 
		{
			parser.parse(is); 

			document = parser.getDocument();
		} 
		catch (SAXParseException spe) 
		{ 
			isError = true; 
			spe.printStackTrace();
		}
		catch (SAXException se) 
		{  
			isError = true; 
			se.printStackTrace();
		}
		catch (IOException ioe) 
		{  
			isError = true; 
			ioe.printStackTrace();
		}

		// Stays null after any parse or extraction failure, so callers must expect null.
		GeocodeResult result = null;

		if (!isError)
		{
			try {
				result = getResult(address, document);
			} catch (Exception e) {
				isError = true;
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Builds a GeocodeResult from every match element and returns null for a null document or no
	 * matches. A missing or non-numeric longitude, latitude or match_code makes parsing throw,
	 * which resolveAddress turns into a null result.
	 */
	private GeocodeResult getResult(LBSAddress address, XMLDocument document) throws Exception
	{
		if (document == null) return null;

		NodeList nodeList;
		XMLElement xmlElement;

		int mnum = 0;

		nodeList = document.selectNodes("/geocode_response/geocode/match");

		mnum = nodeList.getLength();

		// Index i in every array describes the same match.
		LBSAddress[] addresses = new LBSAddress[mnum];
		double[] longitudes = new double[mnum];
		double[] latitudes = new double[mnum];
		int[] matchCodes = new int[mnum];
		String[] errorMessages = new String[mnum];

		if (mnum == 1) {
			xmlElement = (XMLElement) nodeList.item(0);

			double lon = Double.parseDouble(xmlElement.getAttribute("longitude"));
			double lat = Double.parseDouble(xmlElement.getAttribute("latitude"));
			String matchCodeStr = xmlElement.getAttribute("match_code");
			String errorMessage = xmlElement.getAttribute("error_message");

			longitudes[0] = lon;
			latitudes[0] = lat;
			errorMessages[0] = errorMessage;

			nodeList = document.selectNodes("/geocode_response/geocode/match/output_address");
			xmlElement = (XMLElement) nodeList.item(0);

			// An absent name, house number, street or postal code, or the literal text "null",
			// becomes ""; builtup_area and order1_area are kept as returned. The country is always
			// "USA".
			String name = xmlElement.getAttribute("name");
			if (name == null || name.equals("null")) name = "";
			String house_number = xmlElement.getAttribute("house_number");
			if (house_number == null || house_number.equals("null")) house_number = "";
			String street = xmlElement.getAttribute("street");
			if (street == null || street.equals("null")) street = "";
			String builtup_area = xmlElement.getAttribute("builtup_area");
			String order1_area = xmlElement.getAttribute("order1_area"); 
			String postal_code = xmlElement.getAttribute("postal_code");
			if (postal_code == null || postal_code.equals("null")) postal_code = "";

			matchCodes[0] = Integer.parseInt(matchCodeStr);
			LBSAddress addr = new LBSAddress("USA", name, house_number, street, builtup_area, order1_area, postal_code);
			addresses[0] = addr;
		} 
		else if (mnum > 1)
		{
			XMLElement mElement;
			XMLElement aElement;

			NodeList mNl = document.selectNodes("/geocode_response/geocode/match");
			NodeList aNl = document.selectNodes("/geocode_response/geocode/match/output_address");
			// The i-th output_address is paired with the i-th match by position, so each match
			// must hold exactly one output_address. A shorter list gives a null item, which ends
			// in a null result.
			for (int i=0; i<mnum; i++) {
				String name;
				String house_number;
				String street;
				String builtup_area;
				String order1_area;
				String postal_code;

				mElement = (XMLElement) mNl.item(i);
				aElement = (XMLElement) aNl.item(i);

				double lon = Double.parseDouble(mElement.getAttribute("longitude"));
				double lat = Double.parseDouble(mElement.getAttribute("latitude"));
				String matchCodeStr = mElement.getAttribute("match_code");
				String errorMessage = mElement.getAttribute("error_message");
				longitudes[i] = lon;
				latitudes[i] = lat;
				matchCodes[i] = Integer.parseInt(matchCodeStr);
				errorMessages[i] = errorMessage;

				name = aElement.getAttribute("name");
				if (name == null || name.equals("null")) name = "";
				house_number = aElement.getAttribute("house_number");
				if (house_number == null || house_number.equals("null")) house_number = "";
				street = aElement.getAttribute("street");
				if (street == null || street.equals("null")) street = "";
				builtup_area = aElement.getAttribute("builtup_area");
				order1_area = aElement.getAttribute("order1_area"); 
				postal_code = aElement.getAttribute("postal_code");
				if (postal_code == null || postal_code.equals("null")) postal_code = "";
		
				LBSAddress addr = new LBSAddress("USA", name, house_number, street, builtup_area, order1_area, postal_code);
				addresses[i] = addr;
			}
		}

		// No matches gives null rather than an empty result.
		if (mnum < 1) return null;

		return new GeocodeResult(address, addresses, longitudes, latitudes, matchCodes, errorMessages);
	}

}
