package oracle.xml.parser.schema;

import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Stand-in for the vendor XML parser's schema: its target namespace, its top-level elements and
 * the URL DOMParser validates against.
 */
public class XMLSchema
{
  private final URL url;
  private final String targetNS;
  private final Hashtable<String, XMLSchemaNode> nodes = new Hashtable<>();

  XMLSchema(Element schema, URL url)
  {
    this.url = url;
    this.targetNS = schema.getAttribute("targetNamespace");
    nodes.put(targetNS, new XMLSchemaNode(schema));
  }

  public URL getURL()
  {
    return url;
  }

  public String getSchemaTargetNS()
  {
    return targetNS;
  }

  public XMLSchemaNode getSchemaByTargetNS(String namespace)
  {
    return nodes.get(namespace);
  }

  public Hashtable<String, XMLSchemaNode> getXMLSchemaNodeTable()
  {
    return nodes;
  }
}
