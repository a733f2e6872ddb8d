/*
 * Builds and trims XML Schema documents that describe WFS feature types. generateFeatureTypeXSD
 * takes the feature type's id, prefix and table from the CacheManager. It reads the table's
 * geometry columns from the spatial metadata view and all its columns from JDBC metadata. It then
 * writes one GML feature element whose properties map each column to a GML geometry, a reference
 * into an XMLType wrapper schema, or a simple XSD type. Every xsd-prefixed element is created by
 * add, which WFSAdmin also uses along with the namespace constants.
 */
package oracle.spatial.wfs;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The schemas (DescribeFeatureType) of feature types.
 */
public class DescribeFeatureType
{
  static final String XSD_URL = "http://www.w3.org/2001/XMLSchema";
  static final String XMLNS_URL = "http://www.w3.org/2000/xmlns/";
  private static final String GML_URL = "http://www.opengis.net/gml";

  /**
   * Removes from the schema the top-level element declarations whose names are not in the list.
   */
  public static void removeRedundantXSDElements(Document xsd, ArrayList names)
  {
    Element schema = xsd.getDocumentElement();
    Node next = null;
    // next is read before any removal, because removeChild detaches n and its sibling link would
    // no longer lead onward.
    for (Node n = schema.getFirstChild(); n != null; n = next)
    {
      next = n.getNextSibling();
      // Only top-level xsd:element declarations can be removed; types, imports and text nodes
      // stay. With names [Road], only the element named Road is kept.
      if (n instanceof Element && XSD_URL.equals(n.getNamespaceURI())
        && "element".equals(n.getLocalName())
        && !names.contains(((Element) n).getAttribute("name")))
        schema.removeChild(n);
    }
  }

  /**
   * The schema of a relational feature type from its table's columns: those in the spatial
   * metadata as GML geometry properties, its XMLType columns as their wrapper element (whose
   * schema the servlet at servletURI serves), the others as simple types.
   */
  public static Document generateFeatureTypeXSD(OracleConnection conn, String nsUrlSegment,
    String ftName, CacheManager cm, String servletURI) throws SQLException
  {
    String fullName = CacheManager.getFullName(nsUrlSegment, ftName);
    String prefix = cm.getNsPrefix(fullName);
    int ftId = cm.getFeatureTypeId(fullName);
    // The data pointer must have the OWNER.TABLE form; the two parts feed both the metadata query
    // and the JDBC column lookup.
    String[] table = cm.getDataPointer(fullName).split("\\.");

    Set<String> geometries = new HashSet<String>();
    // Geometry columns are collected before the column loop so each column name can be tested
    // against the set.
    PreparedStatement ps = conn.prepareStatement(
      "select COLUMN_NAME from ALL_SDO_GEOM_METADATA where OWNER = ? and TABLE_NAME = ?");
    ps.setString(1, table[0]);
    ps.setString(2, table[1]);
    ResultSet rs = ps.executeQuery();
    while (rs.next())
      geometries.add(rs.getString(1));
    ps.close();

    XMLDocument doc = new XMLDocument();
    Element schema = add(doc, "schema");
    schema.setAttribute("targetNamespace", nsUrlSegment);
    // The feature type's own prefix is bound to the target namespace so that the prefix:ftNameType
    // reference below resolves.
    schema.setAttributeNS(XMLNS_URL, "xmlns:" + prefix, nsUrlSegment);
    schema.setAttributeNS(XMLNS_URL, "xmlns:gml", GML_URL);
    schema.setAttribute("elementFormDefault", "qualified");
    // The gml element is kept so that includes in the same namespace can later be inserted ahead
    // of it.
    Element gml = add(schema, "import");
    gml.setAttribute("namespace", GML_URL);
    gml.setAttribute("schemaLocation", WFSConstants.GML3_DIR + "feature.xsd");
    // The feature element can stand in for gml:_Feature, and its type is the complex type declared
    // next.
    Element element = add(schema, "element");
    element.setAttribute("name", ftName);
    element.setAttribute("type", prefix + ":" + ftName + "Type");
    element.setAttribute("substitutionGroup", "gml:_Feature");
    Element type = add(schema, "complexType");
    type.setAttribute("name", ftName + "Type");
    Element extension = add(add(type, "complexContent"), "extension");
    extension.setAttribute("base", "gml:AbstractFeatureType");
    Element sequence = add(extension, "sequence");

    // A null catalog and a null column pattern list every column of the owner's table.
    rs = conn.getMetaData().getColumns(null, table[0], table[1], null);
    while (rs.next())
    {
      String column = rs.getString("COLUMN_NAME");
      Element property = add(sequence, "element");
      property.setAttribute("name", column);
      // Any column not known to be NOT NULL, including one whose nullability is unknown, becomes
      // optional.
      if (rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls)
        property.setAttribute("minOccurs", "0");
      Map.Entry<Integer, Hashtable<String, Object>> xmlType = xmlTypeColumn(cm, ftId, column);
      // A geometry column takes precedence over an XMLType registration of the same name;
      // otherwise the XMLType check decides, and then the SQL type.
      if (geometries.contains(column))
        property.setAttribute("type", "gml:GeometryPropertyType");
      else if (xmlType != null)
      {
        String ns = (String) xmlType.getValue().get(CacheConstants.NAMESPACEURL);
        String ref = prefix;
        // In the feature's own namespace an include is used along with the feature's prefix. In
        // another namespace an import is used, with a new prefix made of col plus the wrapper key
        // (key 7 gives col7), declared on the schema root.
        Element wrapper = doc.createElementNS(XSD_URL, ns.equals(nsUrlSegment) ? "xsd:include"
          : "xsd:import");
        if (!ns.equals(nsUrlSegment))
        {
          ref = "col" + xmlType.getKey();
          schema.setAttributeNS(XMLNS_URL, "xmlns:" + ref, ns);
          wrapper.setAttribute("namespace", ns);
        }
        // The schema location points back to the servlet, with the wrapper's key as the
        // xmlTypeWrapperId parameter.
        wrapper.setAttribute("schemaLocation",
          servletURI + "?xmlTypeWrapperId=" + xmlType.getKey());
        // Includes go before the GML import and imports go before the feature element, so every
        // include and import stays ahead of the declarations, as XML Schema requires.
        schema.insertBefore(wrapper, ns.equals(nsUrlSegment) ? gml : element);
        // The referenced name joins ft, the feature type id, the column and each path step: id 3,
        // column DOC and path [A, B] give ft_3_DOC_A_B, and a null path gives ft_3_DOC.
        String name = "ft_" + ftId + "_" + column;
        ArrayList path = (ArrayList) xmlType.getValue().get(CacheConstants.OBJPATHINFO);
        for (int i = 0; path != null && i < path.size(); i++)
          name = name + "_" + path.get(i);
        // The property holds an anonymous complex type whose sequence refers to that element under
        // the chosen prefix.
        add(add(add(property, "complexType"), "sequence"), "element")
          .setAttribute("ref", ref + ":" + name);
      }
      else
        property.setAttribute("type", "xsd:" + simpleType(rs.getInt("DATA_TYPE")));
    }
    rs.close();
    return doc;
  }

  /**
   * Scans every cached XMLType registration and returns the first whose feature type id and column
   * name both match, or null when none does.
   */
  private static Map.Entry<Integer, Hashtable<String, Object>> xmlTypeColumn(CacheManager cm,
    int ftId, String column)
  {
    for (Map.Entry<Integer, Hashtable<String, Object>> e : cm.getXMLTypeInfoHt().entrySet())
      if (e.getValue().get(CacheConstants.FEATURETYPEID).equals(ftId)
        && column.equals(e.getValue().get(CacheConstants.COLUMNNAME)))
        return e;
    return null;
  }

  /**
   * Maps a java.sql.Types code to the name of an XSD built-in type; any code not listed, such as
   * VARCHAR or CLOB, becomes string.
   */
  private static String simpleType(int sqlType)
  {
    switch (sqlType)
    {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        return "integer";
      case Types.NUMERIC: case Types.DECIMAL:
        return "decimal";
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return "double";
      case Types.BOOLEAN: case Types.BIT:
        return "boolean";
      case Types.DATE:
        return "date";
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
        return "dateTime";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return "base64Binary";
      default:
        return "string";
    }
  }

  /** A new schema element under the parent (a document or an element). */
  static Element add(Node parent, String name)
  {
    // A Document is used as is, since a Document's own getOwnerDocument returns null.
    Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    // Each element is made in the XSD namespace with the xsd prefix and appended last, so children
    // appear in the order of the calls.
    Element child = doc.createElementNS(XSD_URL, "xsd:" + name);
    parent.appendChild(child);
    return child;
  }
}
