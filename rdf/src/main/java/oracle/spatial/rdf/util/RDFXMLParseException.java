package oracle.spatial.rdf.util;

import org.xml.sax.SAXException;

/**
 * An RDF/XML document that the content handler cannot turn into triples.
 */
public class RDFXMLParseException extends SAXException {

    public RDFXMLParseException(String message) {
        super(message);
    }
}
