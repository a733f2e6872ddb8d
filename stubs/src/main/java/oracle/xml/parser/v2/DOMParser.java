/*
 * Wraps a Xerces parser that builds XMLDocument nodes. parse turns on schema validation only when
 * the mode is nonzero and a schema is set. Validation errors are then thrown as XMLParseException,
 * and warnings are dropped.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import oracle.xml.parser.schema.XMLSchema;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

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

  private XMLSchema schema;
  private int validationMode;

  /**
   * 0 parses without validation; any other mode validates against the schema set.
   */
  public void setValidationMode(int mode)
  {
    validationMode = mode;
  }

  public void setXMLSchema(XMLSchema schema)
  {
    this.schema = schema;
  }

  public void setPreserveWhitespace(boolean preserve) throws SAXException
  {
    parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace",
      preserve);
  }

  public void parse(InputStream in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  private void parse(InputSource source) throws SAXException, IOException
  {
    if (validationMode != 0 && schema != null)
    {
      parser.setFeature("http://xml.org/sax/features/validation", true);
      parser.setFeature("http://apache.org/xml/features/validation/schema", true);
      String ns = schema.getSchemaTargetNS(), url = schema.getURL().toString();
      if (ns.isEmpty())
        parser.setProperty(
          "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", url);
      else
        parser.setProperty(
          "http://apache.org/xml/properties/schema/external-schemaLocation", ns + " " + url);
      parser.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e)
        {
        }

        public void error(SAXParseException e) throws SAXException
        {
          throw new XMLParseException(e);
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
          throw new XMLParseException(e);
        }
      });
    }
    parser.parse(source);
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) parser.getDocument();
  }
}
