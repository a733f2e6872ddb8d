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

  private Object evaluate(String xpath, javax.xml.namespace.QName type)
    throws XSLException
  {
    try
    {
      return XPathFactory.newInstance().newXPath().evaluate(xpath, this, type);
    } catch (XPathExpressionException e)
    {
      throw new XSLException(xpath, e);
    }
  }
}
