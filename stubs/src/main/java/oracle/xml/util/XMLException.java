package oracle.xml.util;

/**
 * Stand-in for the vendor XML parser's checked error, the base of its other errors.
 */
public class XMLException extends Exception
{
  public XMLException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
