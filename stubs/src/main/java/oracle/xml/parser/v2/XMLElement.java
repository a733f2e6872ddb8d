package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

/**
 * Stand-in for the vendor XML parser's element: a Xerces element that is an XMLNode.
 */
public class XMLElement extends ElementNSImpl implements XMLNode
{
  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName)
  {
    super(owner, namespaceURI, qualifiedName);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName,
    String localName)
  {
    super(owner, namespaceURI, qualifiedName, localName);
  }
}
