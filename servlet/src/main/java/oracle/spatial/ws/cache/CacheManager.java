/*
 * Loads every row of the feature type, XMLType column and referenced schema tables once, in the
 * constructor, into in-memory maps, and parses each stored schema text into a DOM document; later
 * lookups by full name or id are answered from those maps. Each feature type row fills three maps
 * in step: featureTypes holds the row's descriptive fields in query order, ftIdNameMap maps the id
 * back to the full name, and featureTypeTable holds the cached schema and timestamps. The
 * Hashtable getters hand out the live maps, so callers read and update the cache entries in place.
 * computeWFSCapabilities builds its document from featureTypes alone.
 */
package oracle.spatial.ws.cache;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The WFS metadata of one cache, read from the metadata tables (wfs_tables.sql) through the admin
 * connection: the feature types, the schemas document-based ones refer to, and the XMLType
 * columns of relational ones. A feature type's full name is "{namespace URL}name".
 */
public class CacheManager
{
  private static final String WFS_URL = "http://www.opengis.net/wfs";
  /**
   * setAttributeNS needs this reserved namespace for any xmlns: declaration, because DOM rejects
   * an xmlns-prefixed attribute in any other namespace.
   */
  private static final String XMLNS_URL = "http://www.w3.org/2000/xmlns/";
  private static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

  /** What a feature type row says beside the cached schema and times. */
  private static class FeatureType
  {
    int id;
    /**
     * dataPointer is the OWNER.TABLE of a relational type, and xsdRef is the key into refXSDs for
     * the schema a document-based type refers to.
     */
    String prefix, title, srs, dataPointer, xsdRef;
    /**
     * True only when the column holds exactly "Y"; any other value, null included, means
     * relational.
     */
    boolean docBased;
  }

  /**
   * A LinkedHashMap keeps the featureTypeId order of the query, so the capabilities list types in
   * that order. A duplicate full name replaces the earlier fields but keeps the first position.
   */
  private final Map<String, FeatureType> featureTypes = new LinkedHashMap<String, FeatureType>();
  private final Hashtable<String, Hashtable<String, Object>> featureTypeTable =
    new Hashtable<String, Hashtable<String, Object>>();
  private final Hashtable<Integer, String> ftIdNameMap = new Hashtable<Integer, String>();
  /**
   * Keyed by the column row's own id, not by the feature type id, which each entry holds under
   * FEATURETYPEID.
   */
  private final Hashtable<Integer, Hashtable<String, Object>> xmlTypeInfoHt =
    new Hashtable<Integer, Hashtable<String, Object>>();
  /**
   * Schemas stay as raw text so that getftRefXSD can give each caller its own freshly parsed copy.
   */
  private final Hashtable<String, String> refXSDs = new Hashtable<String, String>();

  /**
   * Any SQL or parse failure propagates out of the constructor. The statement is closed either
   * way, and each executeQuery on it closes the previous result set.
   */
  public CacheManager(Connection conn) throws SQLException, SAXException, IOException
  {
    Statement stmt = conn.createStatement();
    try
    {
      // The column numbers below follow this select list: 3 and 4 build the full name, 10 is the
      // stored schema, and 11 and 12 are the timestamps.
      ResultSet rs = stmt.executeQuery("select featureTypeId, nsPrefix, nsUrl, featureTypeName, "
        + "title, srs, dataPointer, docBased, xsdRefNsUrl, DESCRIBEFEATURETYPE, "
        + "LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS from MDSYS.WFS_FeatureType$ "
        + "order by featureTypeId");
      while (rs.next())
      {
        FeatureType ft = new FeatureType();
        ft.id = rs.getInt(1);
        ft.prefix = rs.getString(2);
        ft.title = rs.getString(5);
        ft.srs = rs.getString(6);
        ft.dataPointer = rs.getString(7);
        ft.docBased = "Y".equals(rs.getString(8));
        ft.xsdRef = rs.getString(9);
        // For nsUrl "ns" and name "Roads" this gives "{ns}Roads".
        String fullName = getFullName(rs.getString(3), rs.getString(4));
        featureTypes.put(fullName, ft);
        ftIdNameMap.put(ft.id, fullName);
        Hashtable<String, Object> entry = new Hashtable<String, Object>();
        // A missing schema or timestamp leaves its key out of the entry, because Hashtable refuses
        // null values.
        if (rs.getString(10) != null)
          entry.put(CacheConstants.DESCRIBEFEATURETYPE, parse(rs.getString(10)));
        if (rs.getTimestamp(11) != null)
          entry.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, rs.getTimestamp(11));
        // This value is put with no null check, so every row must carry a LASTFEATUREUPDATETS; a
        // null here makes Hashtable throw NullPointerException.
        entry.put(CacheConstants.LASTFEATUREUPDATETS, rs.getTimestamp(12));
        featureTypeTable.put(fullName, entry);
      }
      rs = stmt.executeQuery("select id, featureTypeId, columnName, nsUrl, objPathInfo, xsdDesc, "
        + "xsdWrapperDesc from MDSYS.WFS_FeatureTypeXMLCOLINFO$");
      while (rs.next())
      {
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        // xsdDesc is parsed with no null check, so every column row is expected to carry its
        // schema text.
        info.put("xmlTypeXsd", parse(rs.getString(6)));
        if (rs.getString(7) != null)
          info.put("xmlTypeWrapperXsd", parse(rs.getString(7)));
        info.put(CacheConstants.NAMESPACEURL, rs.getString(4));
        info.put(CacheConstants.FEATURETYPEID, rs.getInt(2));
        info.put(CacheConstants.COLUMNNAME, rs.getString(3));
        // The path is split on "/" into a mutable list: "a/b/c" becomes [a, b, c], and a leading
        // "/" adds an empty first element.
        if (rs.getString(5) != null)
          info.put(CacheConstants.OBJPATHINFO,
            new ArrayList<String>(Arrays.asList(rs.getString(5).split("/"))));
        xmlTypeInfoHt.put(rs.getInt(1), info);
      }
      rs = stmt.executeQuery("select nsUrl, xsd from MDSYS.WFS_XSDRef$");
      while (rs.next())
        refXSDs.put(rs.getString(1), rs.getString(2));
    } finally
    {
      stmt.close();
    }
  }

  public static String getFullName(String nsUrlSegment, String nameSegment)
  {
    return "{" + nsUrlSegment + "}" + nameSegment;
  }

  public String getNsUrlSegment(String fullName)
  {
    // Takes the text between index 1 and the first '}', assuming '{' is at index 0, so "{ns}Roads"
    // gives "ns". A name with no '}' makes indexOf return -1, and substring then throws.
    return fullName.substring(1, fullName.indexOf('}'));
  }

  public String getNameSegment(String fullName)
  {
    // Returns everything after the first '}', so "{ns}Roads" gives "Roads". With no '}', indexOf
    // gives -1 and the whole string comes back.
    return fullName.substring(fullName.indexOf('}') + 1);
  }

  public Hashtable<Integer, String> getFtIdNameMap()
  {
    // Returns the live map, not a copy.
    return ftIdNameMap;
  }

  /**
   * Full name to the entries DESCRIBEFEATURETYPE, LASTDESCRIBEFEATURETYPEGENTS and
   * LASTFEATUREUPDATETS.
   */
  public Hashtable<String, Hashtable<String, Object>> getFeatureTypeTable()
  {
    return featureTypeTable;
  }

  /**
   * Column id to the column's schema ("xmlTypeXsd"), its wrapper schema once generated
   * ("xmlTypeWrapperXsd"), NAMESPACEURL, FEATURETYPEID, COLUMNNAME and OBJPATHINFO.
   */
  public Hashtable<Integer, Hashtable<String, Object>> getXMLTypeInfoHt()
  {
    return xmlTypeInfoHt;
  }

  public boolean isDocBasedFeatureType(String fullName)
  {
    // An unknown full name makes get return null, so this method and the other by-name getters
    // throw NullPointerException.
    return featureTypes.get(fullName).docBased;
  }

  /**
   * The namespace URL of the schema a document-based feature type refers to, or null.
   */
  public String getftXSDRef(String fullName)
  {
    return featureTypes.get(fullName).xsdRef;
  }

  /**
   * A new copy of the schema of that namespace URL, or null.
   */
  public Document getftRefXSD(String nsUrlSegment) throws SAXException, IOException
  {
    // Hashtable.get rejects a null key, so the null check has to come first.
    String xsd = nsUrlSegment == null ? null : refXSDs.get(nsUrlSegment);
    // The text is parsed anew on every call, so a caller can change the returned document without
    // touching the cache.
    return xsd == null ? null : parse(xsd);
  }

  public int getFeatureTypeId(String fullName)
  {
    return featureTypes.get(fullName).id;
  }

  public String getNsPrefix(String fullName)
  {
    return featureTypes.get(fullName).prefix;
  }

  /**
   * OWNER.TABLE of a relational feature type.
   */
  public String getDataPointer(String fullName)
  {
    return featureTypes.get(fullName).dataPointer;
  }

  public void printTable()
  {
    // Logs each full name with the keys its entry holds, which shows whether the schema and
    // timestamps are cached.
    for (Map.Entry<String, Hashtable<String, Object>> e : featureTypeTable.entrySet())
      logger.debug(e.getKey() + " " + e.getValue().keySet());
  }

  /**
   * The WFS 1.0.0 capabilities: the service, its operations at the two URLs, and the feature
   * types of this cache.
   */
  public XMLDocument computeWFSCapabilities(OracleConnection conn, String getURL,
    String postURL)
  {
    XMLDocument doc = new XMLDocument();
    Element root = doc.createElementNS(WFS_URL, "wfs:WFS_Capabilities");
    doc.appendChild(root);
    root.setAttribute("version", "1.0.0");
    // Declaring ogc on the root binds the prefix once for the ogc: elements added further down.
    root.setAttributeNS(XMLNS_URL, "xmlns:ogc", CacheConstants.OGC_URL);
    Element service = add(root, WFS_URL, "wfs:Service");
    add(service, WFS_URL, "wfs:Name").setTextContent("WFS");
    add(service, WFS_URL, "wfs:Title").setTextContent("Web Feature Service");
    add(service, WFS_URL, "wfs:OnlineResource").setTextContent(getURL);
    Element request = add(add(root, WFS_URL, "wfs:Capability"), WFS_URL, "wfs:Request");
    // Every operation gets a Post endpoint, and only GetCapabilities also gets a Get endpoint.
    // Each endpoint sits in its own DCPType element.
    for (String operation : new String[] { "GetCapabilities", "DescribeFeatureType",
      "GetFeature", "Transaction", "LockFeature" })
    {
      Element op = add(request, WFS_URL, "wfs:" + operation);
      if (operation.equals("DescribeFeatureType"))
        add(add(op, WFS_URL, "wfs:SchemaDescriptionLanguage"), WFS_URL, "wfs:XMLSCHEMA");
      if (operation.equals("GetFeature"))
        add(add(op, WFS_URL, "wfs:ResultFormat"), WFS_URL, "wfs:GML2");
      if (operation.equals("GetCapabilities"))
        add(add(add(op, WFS_URL, "wfs:DCPType"), WFS_URL, "wfs:HTTP"), WFS_URL, "wfs:Get")
          .setAttribute("onlineResource", getURL);
      add(add(add(op, WFS_URL, "wfs:DCPType"), WFS_URL, "wfs:HTTP"), WFS_URL, "wfs:Post")
        .setAttribute("onlineResource", postURL);
    }
    Element list = add(root, WFS_URL, "wfs:FeatureTypeList");
    add(add(list, WFS_URL, "wfs:Operations"), WFS_URL, "wfs:Query");
    for (Map.Entry<String, FeatureType> e : featureTypes.entrySet())
    {
      FeatureType ft = e.getValue();
      // setAttributeNS replaces an attribute that already has the same name, so types sharing a
      // prefix leave one declaration: the last one in featureTypeId order.
      root.setAttributeNS(XMLNS_URL, "xmlns:" + ft.prefix, getNsUrlSegment(e.getKey()));
      Element type = add(list, WFS_URL, "wfs:FeatureType");
      // With prefix "city" and full name "{ns}Parks", the name is "city:Parks".
      add(type, WFS_URL, "wfs:Name").setTextContent(ft.prefix + ":" + getNameSegment(e.getKey()));
      // A null title or SRS column leaves its element out rather than writing it empty.
      if (ft.title != null)
        add(type, WFS_URL, "wfs:Title").setTextContent(ft.title);
      if (ft.srs != null)
        add(type, WFS_URL, "wfs:SRS").setTextContent(ft.srs);
    }
    // The filter capabilities advertise only BBOX and the simple comparisons.
    Element filter = add(root, CacheConstants.OGC_URL, "ogc:Filter_Capabilities");
    add(add(add(filter, CacheConstants.OGC_URL, "ogc:Spatial_Capabilities"),
      CacheConstants.OGC_URL, "ogc:Spatial_Operators"), CacheConstants.OGC_URL, "ogc:BBOX");
    add(add(add(filter, CacheConstants.OGC_URL, "ogc:Scalar_Capabilities"),
      CacheConstants.OGC_URL, "ogc:Comparison_Operators"), CacheConstants.OGC_URL,
      "ogc:Simple_Comparisons");
    return doc;
  }

  /**
   * Creates the child in the parent's document, appends it and returns it, so nested calls build a
   * path of elements in one expression.
   */
  private static Element add(Element parent, String namespace, String name)
  {
    Element child = parent.getOwnerDocument().createElementNS(namespace, name);
    parent.appendChild(child);
    return child;
  }

  /**
   * Parses the whole string into a new document; malformed text throws SAXException to the caller.
   */
  private static XMLDocument parse(String xml) throws SAXException, IOException
  {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(xml));
    return parser.getDocument();
  }
}
