/*
 * Turns a restricted RDF/XML document, delivered as SAX callbacks, into subject, property and
 * object strings. Each triple is either appended to a caller-supplied list or inserted into a
 * transient triples table over JDBC. startDocument prepares the insert when a connection exists,
 * and endDocument closes it. startElement and endElement keep a stack of open RDF elements to
 * check nesting, find the subject and emit triples, while characters gathers property text in
 * between. Qualified names resolve through a prefix map that prefix-mapping events update, and
 * structural errors close the statement and throw RDFXMLParseException.
 */
package oracle.spatial.rdf.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler that turns a simple RDF/XML document into triples. <br>
 */
public class RDFXMLContentHandler implements ContentHandler {
    /**
     * Maps prefix to namespace URI, starting with seven common prefixes. It is used to resolve
     * qualified names when the parser supplies no namespace URI.
     */
    private HashMap<String,String> nmspcMap = new HashMap<String,String>();
    /** Prefixes declared again with the URI they already map to, one entry a declaration. */
    private ArrayList<String> redeclared = new ArrayList<String>();
    /**
     * The top entry is the context that the next start or end tag is checked against. For a
     * property, the entry below it is the Description that supplies the subject.
     */
    private Stack<RDFElement> rdfNodes = new Stack<RDFElement>();
    /**
     * When non-null, each triple is appended here as three consecutive strings, and no database
     * work is done.
     */
    private ArrayList<String> tripleAtoms;

    /**
     * Collects text for the open property element. Null means no literal is expected, for example
     * after an rdf:resource triple.
     */
    private StringBuffer currentTextData;
    private Connection conn;

    /**
     * Created in startDocument only when a connection exists.
     */
    private PreparedStatement insTriple;

    public RDFXMLContentHandler(ArrayList<String> tripleAtoms, Connection conn) {
        this.tripleAtoms = tripleAtoms;
        this.conn = conn;
        nmspcMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        nmspcMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
        nmspcMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        nmspcMap.put("owl", "http://www.w3.org/2002/07/owl#");
        nmspcMap.put("dc", "http://purl.org/dc/elements/1.1/");
        nmspcMap.put("dcterms", "http://purl.org/dc/terms/");
        nmspcMap.put("orardf", "http://xmlns.oracle.com/rdf/");
    }

    /**
     * Only a null list opens a connection from this driver URL. Given a list, conn stays null, so
     * startDocument and endDocument do nothing.
     */
    public RDFXMLContentHandler(ArrayList<String> tripleAtoms) throws SQLException {
        this(tripleAtoms, null);
        if (tripleAtoms == null)
            conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    private void addTriple(String s, String p, String o) throws SAXException {
        addTriple(s, p, o, false, null);
    }

    /**
     * Close failures are ignored so that raiseError still throws its own parse error.
     */
    private void cleanup() {
        try {
            if (insTriple != null)
                insTriple.close();
            insTriple = null;
        } catch (SQLException e) {
        }
    }

    private void raiseError(String errMsg) throws RDFXMLParseException {
        cleanup();
        throw new RDFXMLParseException(errMsg);
    }


    private void addTriple(String s, String p, String o, boolean isText, String dataType) throws SAXException {
        if (o == null || o.length() == 0)
            return;

        if (isText) {
            if (dataType != null)
                o = "\"" + o.trim() + "\"^^<" + dataType + ">";
            else
                o = "\"" + o.trim() + "\"";
        }

        if (tripleAtoms != null) {
            tripleAtoms.add(s);
            tripleAtoms.add(p);
            tripleAtoms.add(o);
        } else {
            // This is reached with no list and no prepared statement, as when the first
            // constructor gets both arguments null.
            if (insTriple == null)
                raiseError("invalid SQL state while parsing RDF/XML document");

            // objects too long for the triples table are silently skipped
            if (o.length() > 3990) {
                return;
            }

            // Each triple is inserted at once with its own execute, not batched.
            try {
                insTriple.setString(1, s);
                insTriple.setString(2, p);
                insTriple.setString(3, o);
                insTriple.execute();
            } catch (SQLException e) {
                raiseError("Error populating triples table " + e.getMessage());
            }
        }
    }

  // SAX ContentHandler methods
  public void setDocumentLocator(Locator locator) {
  }


  public void startDocument()
    throws SAXException {
    // With no connection, triples go only to the list.
    if (conn == null)
        return;
    try {
        insTriple =
                conn.prepareStatement("insert into mdsys.rdf_transient_triples$ (subject, property, object) values (:1,:2,:3)");


    } catch (SQLException e) {
        raiseError("Error populating triples table " + e.getMessage());
    }
  }


  public void endDocument()
    throws SAXException {
    if (conn == null)
        return;

    // This closes the connection whether the constructor was given it or opened it itself.
    try {
        insTriple.close();
        conn.close();
        insTriple = null;
        conn = null;
    } catch (SQLException e) {
    }
  }

   /**
    * Binding an existing prefix to a different URI is an error, so a prefix cannot be rebound in a
    * nested scope. Rebinding it to the same URI is recorded, so the matching end event does not
    * drop the outer mapping.
    */
   public void startPrefixMapping(String prefix, String uri) throws SAXException {
       if (nmspcMap.containsKey(prefix)) {
           if (!nmspcMap.get(prefix).equals(uri)) {
               raiseError("duplicate namespace map for " + prefix);
           }
           redeclared.add(prefix);
           return;
       } else {
           nmspcMap.put(prefix, uri);
       }
   }

   /**
    * Ending a declaration made again with the same URI keeps the mapping. Ending an unknown prefix
    * is an error. Predefined prefixes are otherwise removed like any other.
    */
   public void endPrefixMapping(String prefix) throws SAXException {
       // ArrayList.remove(Object) removes one occurrence, so each repeated declaration absorbs
       // exactly one end event.
       if (redeclared.remove(prefix))
           return;
       if (nmspcMap.remove(prefix) == null)
           raiseError("namespace map does not exist for " + prefix);
   }


  private String getRDFTagName(String nmspcURI, String localName, String qname) throws SAXException {
      if (nmspcURI == null || localName == null ||
          nmspcURI.length() <= 0 || localName.length() <= 0) {

          String prefix = null, URI= null;
          // resolve the prefix of the qualified name through the known namespace maps
          if(qname.indexOf(":") > 0 )
              {
                prefix = qname.substring(0, qname.indexOf(":"));
                URI = nmspcMap.get(prefix);
                if (URI != null)
                  return (URI + qname.substring(qname.indexOf(":") + 1));
             }

          raiseError("invalid namespace context for RDF/XML document - " + qname);
          // Never reached, because raiseError always throws.
          return null;

      }

      return (nmspcURI + localName);
  }

  public void startElement(String nmspcURI, String localName, String qname, Attributes attrs)
      throws SAXException {
      String fullQPath = getRDFTagName(nmspcURI, localName, qname);

      if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#RDF")) {
          if (!rdfNodes.empty())
              raiseError("incorrect use of <rdf:RDF> element in RDFXML");
          // rdf:RDF is accepted only as the outermost element, when the stack is empty.
          rdfNodes.add(new RDFElement(RDFElement.RDF_RDF, null));
      } else if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Description")) {
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_RDF))
              raiseError("invalid context for <rdf:Description> element ");
          // A Description is pushed only if it has rdf:about. Without it, the top stays RDF_RDF,
          // so its children and its end tag raise errors.
          for (int i =0; i < attrs.getLength(); i++) {
              String attrQPath = getRDFTagName(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i));
              if (attrQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#about"))
                  rdfNodes.add(new RDFElement(RDFElement.RDF_DESCRIPTION, attrs.getValue(i)));

          }
      } else if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
              raiseError("invalid context for <rdf:type> element ");
          for (int i =0; i < attrs.getLength(); i++) {
              String attrQPath = getRDFTagName(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i));
              if (attrQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#resource")) {
                  // The subject is the enclosing Description's rdf:about value, and the property
                  // is the full rdf:type URI.
                  addTriple("<" + rdfNodes.lastElement().getContext() + ">", "<" + fullQPath + ">",
                        "<" + attrs.getValue(i) + ">");
                  currentTextData = null;
              }
          }
          // Pushed whether or not rdf:resource was present, so the matching end tag finds
          // RDF_TYPE.
          rdfNodes.add(new RDFElement(RDFElement.RDF_TYPE, null));
      } else {
          String datatype = null;
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
              raiseError("unsupported RDFXML syntax at " + fullQPath);
          // A fresh buffer lets characters gather this property's text. An rdf:resource attribute
          // nulls it, so the element yields only the resource triple and its text is ignored.
          currentTextData = new StringBuffer();
          for (int i =0; i < attrs.getLength(); i++) {
              String attrQPath = getRDFTagName(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i));
              if (attrQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#resource")) {
                  addTriple("<" + rdfNodes.lastElement().getContext() + ">",
                      "<" + fullQPath + ">",
                      "<" + attrs.getValue(i) + ">");
                  currentTextData = null;
              } else if (attrQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#datatype")) {
                  datatype = attrs.getValue(i);
              }
          }
          // The datatype, if any, is kept as this entry's context for endElement to attach to the
          // literal.
          rdfNodes.add(new RDFElement(RDFElement.RDF_PROP_TEXT_NODE, datatype));
      }
  }

  public void endElement(String nmspcURI,String localName,String qname) throws SAXException {
      String fullQPath = getRDFTagName(nmspcURI, localName, qname);

      if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#RDF")) {
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_RDF))
              raiseError("error closing element <rdf:RDF>");
          rdfNodes.pop();
      } else if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Description")) {
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
              raiseError("error closing element <rdf:Description>");
          rdfNodes.pop();
      } else if (fullQPath.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
          // An rdf:type element fails to close if text was gathered for it.
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_TYPE) || currentTextData != null && currentTextData.length() > 0)
              raiseError("error closing element <rdf:type>");
          rdfNodes.pop();
      } else {
          if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_PROP_TEXT_NODE)) {
              raiseError("error closing element " + fullQPath);
          }
          // Popping first leaves the enclosing Description on top to supply the subject.
          RDFElement rdfElem = rdfNodes.pop();
          // Whitespace-only text passes addTriple's empty check before trimming, so it yields an
          // empty quoted literal.
          if  (currentTextData != null) {
              RDFElement parentElem = rdfNodes.lastElement();
              addTriple("<" + parentElem.getContext() + ">", "<" + fullQPath + ">", currentTextData.toString(), true, rdfElem.getContext());
          }
      }
  }

  /**
   * A stack entry pairing an element kind with a context. The context is the rdf:about value for a
   * Description, the datatype for a text property, and null otherwise.
   */
  class RDFElement {
      int elemType;
      static final int RDF_RDF = 1;
      static final int RDF_DESCRIPTION = 2;
      static final int RDF_TYPE = 3;
      static final int RDF_PROP_TEXT_NODE = 4;

      String elemContext;

      RDFElement(int type, String ctx) {
          elemType = type;
          elemContext = ctx;
      }

      boolean isElemType(int type) {
          if (type == elemType)
              return true;
          return false;
      }

      String getContext() {
          return elemContext;
      }
  }

  /**
   * SAX may split one text run over several calls, so text is appended. Nothing is kept when no
   * property buffer is open.
   */
  public void characters(char[] data, int start, int length) {
      if (currentTextData == null)
          return;
      currentTextData.append(data, start, length);
  }

  /**
   * Whitespace the parser marks as ignorable never reaches the literal buffer.
   */
  public void ignorableWhitespace(char[] data, int start, int length)
    {}

  public void processingInstruction(String target, String data) {}

    public void skippedEntity(String name) {

    }

}
