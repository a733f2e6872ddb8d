package oracle.xml.parser.v2;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Stand-in for the vendor XML parser's SAX parser, as the SAX1 parser that
 * org.xml.sax.helpers.ParserAdapter takes: a parser of the JAXP factory, not namespace aware (the
 * adapter does the namespaces).
 */
@SuppressWarnings("deprecation")
public class SAXParser implements Parser
{
  /**
   * Only the SAX1 Parser interface is implemented here, unlike the vendor's SAXParser, which is
   * also a SAX2 XMLReader.
   */
  private final Parser parser;

  public SAXParser()
  {
    try
    {
      parser = SAXParserFactory.newInstance().newSAXParser().getParser();
    } catch (ParserConfigurationException | SAXException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void setLocale(Locale locale) throws SAXException
  {
    parser.setLocale(locale);
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    parser.setEntityResolver(resolver);
  }

  public void setDTDHandler(DTDHandler handler)
  {
    parser.setDTDHandler(handler);
  }

  public void setDocumentHandler(DocumentHandler handler)
  {
    parser.setDocumentHandler(handler);
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    parser.setErrorHandler(handler);
  }

  public void parse(InputSource source) throws SAXException, IOException
  {
    parser.parse(source);
  }

  public void parse(String systemId) throws SAXException, IOException
  {
    parser.parse(systemId);
  }
}
