package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

/**
 * Stand-in for the vendor XML parser's element: a Xerces element that is an XMLNode, and resolves
 * the prefixes declared in its scope.
 */
public class XMLElement extends ElementNSImpl implements XMLNode, NSResolver
{
  /** An element without namespace whose name may have a prefix (declared by an ancestor). */
  XMLElement(CoreDocumentImpl owner, String name)
  {
    super(owner, name);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName)
  {
    super(owner, namespaceURI, qualifiedName);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName,
    String localName)
  {
    super(owner, namespaceURI, qualifiedName, localName);
  }

  public String resolveNamespacePrefix(String prefix)
  {
    return lookupNamespaceURI(prefix);
  }
}
