package oracle.xml.parser.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Stand-in for the vendor XML parser's schema builder: reads a schema document into an XMLSchema.
 */
public class XSDBuilder
{
  public XMLSchema build(URL url) throws XSDException
  {
    try (InputStream in = url.openStream())
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document document = factory.newDocumentBuilder().parse(in, url.toString());
      return new XMLSchema(document.getDocumentElement(), url);
    } catch (IOException | org.xml.sax.SAXException
      | javax.xml.parsers.ParserConfigurationException e)
    {
      throw new XSDException(e.getMessage(), e);
    }
  }

  /**
   * Reads a schema already parsed; base resolves its relative references.
   */
  public XMLSchema build(XMLDocument document, URL base)
  {
    return new XMLSchema(document.getDocumentElement(), base);
  }
}
