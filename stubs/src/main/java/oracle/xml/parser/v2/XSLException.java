package oracle.xml.parser.v2;

/**
 * Stand-in for the vendor XML parser's XPath error: thrown when an XPath expression is not valid.
 */
public class XSLException extends oracle.xml.util.XMLException
{
  public XSLException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
