package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Stand-in for the vendor XML parser's element: a Xerces element that is an XMLNode, and resolves
 * the prefixes declared in its scope. One made on its own has a document of its own until it is
 * appended into another, which adopts it.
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

  public XMLElement(String tagName)
  {
    super(new XMLDocument(), null, tagName);
  }

  /**
   * The text of the element's content.
   */
  public String getText()
  {
    return getTextContent();
  }

  /**
   * Inserts the child, adopting it first when it belongs to another document.
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    if (newChild.getOwnerDocument() != getOwnerDocument())
      getOwnerDocument().adoptNode(newChild);
    return super.insertBefore(newChild, refChild);
  }

  public String resolveNamespacePrefix(String prefix)
  {
    return lookupNamespaceURI(prefix);
  }
}
