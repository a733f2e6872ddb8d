package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * Stand-in for the vendor XML parser's parse error: a document is not well formed or not valid.
 */
public class XMLParseException extends SAXParseException
{
  public XMLParseException(SAXParseException e)
  {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
      e.getColumnNumber(), e);
  }
}
