package oracle.spatial.wfs;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Registration of the XMLType columns of relational feature types.
 */
public class WFSAdmin
{
  /**
   * The wrapper schema of an XMLType column: in the target namespace, one element of the wrapper
   * column name holding the root element of the column's schema, which the servlet at servletURI
   * serves for the same id.
   */
  public static XMLDocument registerXMLTypeColumn(XMLSchema schema, String rootElementName,
    String targetNamespace, String wrapperColName, String xmlTypeWrapperId, String servletURI)
  {
    String columnNS = schema.getSchemaTargetNS();
    XMLDocument doc = new XMLDocument();
    Element root = DescribeFeatureType.add(doc, "schema");
    root.setAttribute("targetNamespace", targetNamespace);
    root.setAttributeNS(DescribeFeatureType.XMLNS_URL, "xmlns:tns", targetNamespace);
    root.setAttribute("elementFormDefault", "qualified");
    String ref = "tns:" + rootElementName;
    Element columnSchema = DescribeFeatureType.add(root,
      columnNS.equals(targetNamespace) ? "include" : "import");
    if (!columnNS.equals(targetNamespace) && !columnNS.equals(""))
    {
      root.setAttributeNS(DescribeFeatureType.XMLNS_URL, "xmlns:col", columnNS);
      columnSchema.setAttribute("namespace", columnNS);
      ref = "col:" + rootElementName;
    } else if (!columnNS.equals(targetNamespace))
      ref = rootElementName;
    columnSchema.setAttribute("schemaLocation", servletURI + "?xmlTypeId=" + xmlTypeWrapperId);
    Element wrapper = DescribeFeatureType.add(root, "element");
    wrapper.setAttribute("name", wrapperColName);
    DescribeFeatureType.add(DescribeFeatureType.add(DescribeFeatureType.add(wrapper,
      "complexType"), "sequence"), "element").setAttribute("ref", ref);
    return doc;
  }
}
