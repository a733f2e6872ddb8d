package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/**
 * Stand-in for the vendor XML parser's text node: a Xerces text node that is an XMLNode. One made
 * on its own is adopted by the document it is appended into (see XMLElement).
 */
public class XMLText extends TextImpl implements XMLNode
{
  XMLText(CoreDocumentImpl owner, String data)
  {
    super(owner, data);
  }

  public XMLText(String data)
  {
    super(new XMLDocument(), data);
  }
}
