package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the vendor XML parser's DOM parser: the Xerces DOM parser set to build
 * XMLDocuments.
 */
public class DOMParser
{
  private final org.apache.xerces.parsers.DOMParser parser =
    new org.apache.xerces.parsers.DOMParser();

  public DOMParser()
  {
    try
    {
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
        XMLDocument.class.getName());
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    } catch (SAXException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * 0 parses without validation.
   */
  public void setValidationMode(int mode)
  {
  }

  public void parse(InputStream in) throws SAXException, IOException
  {
    parser.parse(new InputSource(in));
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) parser.getDocument();
  }
}
