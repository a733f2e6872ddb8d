/*
 * Collects only the schema element's direct xs:element children, keeping just their names.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the vendor XML parser's schema of one target namespace: its top-level elements.
 */
public class XMLSchemaNode
{
  private static final String XSD = "http://www.w3.org/2001/XMLSchema";
  private final XSDElement[] elements;

  XMLSchemaNode(Element schema)
  {
    List<XSDElement> list = new ArrayList<>();
    for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && XSD.equals(n.getNamespaceURI())
        && "element".equals(n.getLocalName()))
        list.add(new XSDElement(((Element) n).getAttribute("name")));
    elements = list.toArray(new XSDElement[0]);
  }

  public XSDElement[] getElementSet()
  {
    return elements;
  }
}
