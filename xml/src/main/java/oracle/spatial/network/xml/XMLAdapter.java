package oracle.spatial.network.xml;

import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.util.XMLException;

import org.w3c.dom.Node;

/**
 * Reads values of request elements.
 */
public class XMLAdapter {

    /**
     * Returns the trimmed text of the first child element with the given local
     * name and namespace, or null when there is none or no parent.
     */
    public static String getTextFromSimpleChildElement(XMLElement parent,
	    String localName, String namespaceURI, NSResolver nsr)
	    throws XMLException {
	if (null == parent) {
	    return null;
	}
	for (Node child = parent.getFirstChild(); null != child; child = child
		.getNextSibling()) {
	    if ((Node.ELEMENT_NODE == child.getNodeType())
		    && localName.equals(child.getLocalName())
		    && namespaceURI.equals(child.getNamespaceURI())) {
		return child.getTextContent().trim();
	    }
	}
	return null;
    }
}
