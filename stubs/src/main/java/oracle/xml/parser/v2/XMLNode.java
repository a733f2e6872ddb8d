package oracle.xml.parser.v2;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor XML parser's node type: the nodes of an XMLDocument (elements, text,
 * the document itself) with XPath selection from this node, on javax.xml.xpath.
 */
public interface XMLNode extends Node
{
  default NodeList selectNodes(String xpath) throws XSLException
  {
    return (NodeList) evaluate(xpath, XPathConstants.NODESET);
  }

  default Node selectSingleNode(String xpath) throws XSLException
  {
    return (Node) evaluate(xpath, XPathConstants.NODE);
  }

  /** The first node selected, the prefixes in the expression resolved by the resolver. */
  default Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException
  {
    return (Node) evaluate(xpath, resolver, XPathConstants.NODE);
  }

  private Object evaluate(String xpath, javax.xml.namespace.QName type)
    throws XSLException
  {
    return evaluate(xpath, null, type);
  }

  private Object evaluate(String xpath, NSResolver resolver, javax.xml.namespace.QName type)
    throws XSLException
  {
    try
    {
      javax.xml.xpath.XPath path = XPathFactory.newInstance().newXPath();
      if (resolver != null)
        path.setNamespaceContext(new javax.xml.namespace.NamespaceContext()
        {
          public String getNamespaceURI(String prefix)
          {
            return resolver.resolveNamespacePrefix(prefix);
          }

          public String getPrefix(String uri)
          {
            return null;
          }

          public java.util.Iterator<String> getPrefixes(String uri)
          {
            return null;
          }
        });
      return path.evaluate(xpath, this, type);
    } catch (XPathExpressionException e)
    {
      throw new XSLException(xpath, e);
    }
  }
}
