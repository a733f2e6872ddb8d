package oracle.xml.parser.schema;

/**
 * Stand-in for the vendor XML parser's schema error: a schema could not be read.
 */
public class XSDException extends Exception
{
  public XSDException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
