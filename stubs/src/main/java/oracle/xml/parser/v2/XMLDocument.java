/*
 * print serializes through the JDK's default transformer, so the output layout is that
 * transformer's. print(OutputStream) flushes the stream but does not close it.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Stand-in for the vendor XML parser's document: a Xerces document whose factory methods make
 * XMLElement and XMLText nodes. DOMParser builds its documents of this class.
 */
public class XMLDocument extends DocumentImpl implements XMLNode
{
  private String encoding = "UTF-8";

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public XMLDocument getDocument()
  {
    return this;
  }

  /**
   * Writes the document, without an XML declaration, in its encoding.
   */
  public void print(OutputStream out) throws UnsupportedEncodingException
  {
    PrintWriter writer = new PrintWriter(new java.io.OutputStreamWriter(out, encoding));
    print(writer);
  }

  /**
   * Writes the document without an XML declaration.
   */
  public void print(PrintWriter out)
  {
    try
    {
      javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(this), new StreamResult((Writer) out));
    } catch (TransformerException e)
    {
      throw new IllegalStateException(e);
    }
    out.flush();
  }

  public Element createElement(String tagName) throws DOMException
  {
    if (tagName.indexOf(':') >= 0)
      return new XMLElement(this, tagName);
    return new XMLElement(this, null, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
    throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName,
    String localName) throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }
}
