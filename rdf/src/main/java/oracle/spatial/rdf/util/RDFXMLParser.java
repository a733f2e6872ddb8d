/*
 * Parses RDF/XML text into triples with a SAX parser, feeding each parse event to an
 * RDFXMLContentHandler. parseRDFXML reads a whole database CLOB into UTF-8 bytes, hands them to
 * parseRDFXMLStream, and turns SQL, I/O and SAX errors into RDFException. parseRDFXMLStream
 * decodes two bits of parseFlags: one picks whether the handler gets a list to fill, the other
 * whether the input is wrapped in an XMLInputStream. It then builds a fresh reader with a blank
 * entity resolver and runs the parse. main runs the stream path on an inline document with the
 * list option and prints the list three entries at a time.
 */
package oracle.spatial.rdf.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.rdf.server.RDFException;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Holds no fields, so calls share no state, and each parse builds its own handler and reader.
 */
public class RDFXMLParser {

    /**
     * Runs one parse of istream to its end on the calling thread. Only bits 1 and 2 of parseFlags
     * are read; other bits have no effect. triples is handed to the handler only when bit 2 is
     * set, so it may be null when bit 2 is clear.
     */
    private static void parseRDFXMLStream(InputStream istream, int parseFlags, ArrayList<String> triples) throws IOException, SAXException, SQLException {

	// Bit 2: collect the parsed triples into the given list
	RDFXMLContentHandler rdfxhandler = null;
	// Example: parseFlags 2 or 3 gives (flags & 2) == 2, so the list is passed; 0 or 1 gives 0,
	// and the handler gets null.
	if ((parseFlags & 2) == 2) {
		rdfxhandler = new RDFXMLContentHandler(triples);
	}
	else {
	    // With bit 2 clear the handler has no list, so it inserts the triples into the
	    // transient-triples table instead.
	    rdfxhandler = new RDFXMLContentHandler(null);
	}

	// Bit 1: wrap the input in an XMLInputStream
	InputStream istream2 = null;
	// Example: flags 3 wraps and collects, 2 collects from the raw stream, and 1 wraps without a
	// list.
	if ((parseFlags & 1) == 1) {
	    istream2 = new XMLInputStream(istream);
	}
	else  {
	    // With bit 1 clear, the parser reads the caller's stream directly.
	    istream2 = istream;
	}

	// ParserAdapter presents the Oracle SAX parser, taken as a SAX1 Parser, through the SAX2
	// XMLReader interface, which is what lets a ContentHandler and an EntityResolver be set below.
	XMLReader xmlrdr = new ParserAdapter(new SAXParser());
	// External DTDs and entities are not loaded; they resolve to empty content
	xmlrdr.setEntityResolver(new EntityResolver() {
		// A new StringReader is made on each call because a reader can be read only once, and the
		// parser may ask for more than one entity in a document.
		public InputSource resolveEntity(String publicId, String systemId) {
		    return new InputSource(new StringReader(""));
		}
	    });
	// The handler must be set before parse, since it receives every element and text event;
	// without it the reader would discard them.
	xmlrdr.setContentHandler(rdfxhandler);
	// The input is given to the parser as UTF-8 bytes, whatever encoding the XML declaration
	// names. The stream is not closed here, and it stays with the caller.
	InputSource isrc = new InputSource(istream2);
	isrc.setEncoding("UTF-8");
	// Blocks until the document is fully read. Any exception stops the parse partway, and whatever
	// the handler already did for earlier elements is not undone here.
	xmlrdr.parse(isrc);

    }

    /**
     * Reads the whole CLOB into memory, then parses it with the given flags. Every checked failure
     * is rethrown as RDFException carrying only the cause's message text, with no cause object
     * attached.
     */
    public static void parseRDFXML(CLOB xmlrdf, int parseFlags) throws RDFException {

	// A fresh list for each call, given to the stream parser so that bit 2 has somewhere to put
	// triples.
	ArrayList<String> triples = new ArrayList<String>();
	try {
	    // The characters of the CLOB, as UTF-8 bytes
	    InputStream istream = new ByteArrayInputStream(xmlrdf.getSubString(1, (int) xmlrdf.length()).getBytes("UTF-8"));
	    parseRDFXMLStream(istream, parseFlags, triples);
	}
	catch (SQLException sqe) {
	    // Reached from reading the CLOB's length or content, or from the stream parse, which also
	    // declares SQLException.
	    throw new RDFException("Error extracting RDFXML content from CLOB :" + sqe.getMessage());
	}
	catch (IOException ioe) {
	    // getBytes("UTF-8") can throw UnsupportedEncodingException, which is an IOException,
	    // besides any error from reading the stream during the parse.
	    throw new RDFException("IOException: Error reading data from the stream: " + ioe.getMessage());
	}
	catch (SAXException  sae) {
	    // Malformed XML ends up here, as does any SAXException raised by the handler.
	    throw new RDFException("RDFXML Parse Exception :" + sae.getMessage());
	}

    }

    /**
     * Runs a sample parse from the command line; args is not read.
     */
    public static void main(String[] args) throws IOException, SAXException, SQLException {

		String escapedDoc = "&lt;rdf:RDF xmlns:rdf=&quot;http://www.w3.org/1999/02/22-rdf-syntax-ns#&quot; xmlns:c=&quot;http://s.opencalais.com/1/pred/&quot;&gt;&lt;rdf:Description c:calaisRequestID=&quot;ef312504-b7d9-4e52-bae1-4fb61bc2ae91&quot; c:id=&quot;http://id.opencalais.com/uOdph0AJVwTrkw4MjJ4nUw&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfo&quot;/&gt;&lt;c:document&gt;&lt;![CDATA[The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.]]&gt;&lt;/c:document&gt;&lt;c:docTitle/&gt;&lt;c:docDate&gt;2009-02-13&lt;/c:docDate&gt;&lt;/rdf:Description&gt;&lt;rdf:Description c:contentType=&quot;TEXT/raw&quot; c:emVer=&quot;UnifiedIM-DJ&quot; c:langIdVer=&quot;DefaultLangId&quot; c:language=&quot;English&quot; c:processingVer=&quot;CalaisJob01&quot; c:submissionDate=&quot;2009-02-13 16:18:13.060&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/meta&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfoMeta&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:submitterCode&gt;SUBMITTER_CODE_PLACEHOLDER&lt;/c:submitterCode&gt;&lt;c:signature&gt;digestalg-1|lCgyO7FZ9TIZN38Zy8gIqpeGInw=|L0JbAIhoW/YgmV9MfPUWn0njq9A4+oj8OCv/5E3L6MIQmKOFz9JS1w==&lt;/c:signature&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/lid/DefaultLangId&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/lid/DefaultLangId&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:lang rdf:resource=&quot;http://d.opencalais.com/lid/DefaultLangId/English&quot;/&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/cat/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/cat/DocCat&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:category rdf:resource=&quot;http://d.opencalais.com/cat/Calais/BusinessFinance&quot;/&gt;&lt;c:classifierName&gt;Calais&lt;/c:classifierName&gt;&lt;c:categoryName&gt;Business_Finance&lt;/c:categoryName&gt;&lt;c:score&gt;0.483&lt;/c:score&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/r/CompanyReorganization&quot;/&gt;&lt;c:status&gt;announced&lt;/c:status&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;/&gt;&lt;!--CompanyReorganization: status: announced; --&gt;&lt;c:detection&gt;[]The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.[]&lt;/c:detection&gt;&lt;c:prefix/&gt;&lt;c:exact&gt;The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.&lt;/c:exact&gt;&lt;c:suffix/&gt;&lt;c:offset&gt;0&lt;/c:offset&gt;&lt;c:length&gt;235&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/City&quot;/&gt;&lt;c:name&gt;Mumbai&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;!--City: Mumbai; --&gt;&lt;c:detection&gt;[ recorded in India shut down the financial hub of ]Mumbai[, snapped communication lines, closed airports]&lt;/c:detection&gt;&lt;c:prefix&gt; recorded in India shut down the financial hub of &lt;/c:prefix&gt;&lt;c:exact&gt;Mumbai&lt;/c:exact&gt;&lt;c:suffix&gt;, snapped communication lines, closed airports&lt;/c:suffix&gt;&lt;c:offset&gt;73&lt;/c:offset&gt;&lt;c:length&gt;6&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/ac6f4ab8-e3fd-d98d-2e36-0fd7abfc4c53&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--Mumbai--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:name&gt;Mumbai,Maharashtra,India&lt;/c:name&gt;&lt;c:latitude&gt;18.964722&lt;/c:latitude&gt;&lt;c:longitude&gt;72.825836&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/11a98374-ebec-8e0c-7a54-751d2161804d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--India--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;c:latitude&gt;21.767889&lt;/c:latitude&gt;&lt;c:longitude&gt;78.87176&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/Country&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/3&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;!--Country: India; --&gt;&lt;c:detection&gt;[strongest rain ever recorded in ]India[ shut down the financial hub of Mumbai, snapped]&lt;/c:detection&gt;&lt;c:prefix&gt;strongest rain ever recorded in &lt;/c:prefix&gt;&lt;c:exact&gt;India&lt;/c:exact&gt;&lt;c:suffix&gt; shut down the financial hub of Mumbai, snapped&lt;/c:suffix&gt;&lt;c:offset&gt;36&lt;/c:offset&gt;&lt;c:length&gt;5&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;/rdf:RDF&gt;";
		String doc = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"http://www.w3.org/TR/2003/PR-owl-guide-20031209/wine\">    <rdf:type rdf:resource=\"http://www.w3.org/2002/07/owl#Ontology\"/>    <rdfs:label>Wine Ontology</rdfs:label>    <rdfs:comment>Derived from the DAML Wine ontology at       http://ontolingua.stanford.edu/doc/chimaera/ontologies/wines.daml      Substantially changed, in particular the Region based relations.    </rdfs:comment>    <owl:imports rdf:resource=\"http://www.w3.org/TR/2003/PR-owl-guide-20031209/food\"/>    <owl:priorVersion rdf:resource=\"http://www.w3.org/TR/2003/CR-owl-guide-20030818/wine\"/>    <rdfs:comment>An example OWL ontology</rdfs:comment>  </rdf:Description></rdf:RDF>";
		// The sample is wrapped as an in-memory byte stream, the same kind of input the CLOB path
		// builds.
		InputStream s = new ByteArrayInputStream(doc.getBytes());
		ArrayList<String> triples = new ArrayList<String>();
		// Flag 2 alone: the handler collects into the list, and the raw stream is parsed without
		// the XMLInputStream wrapper. main can call the private method because it sits in the same
		// class.
		RDFXMLParser.parseRDFXMLStream(s, 2, triples);
    // The list is read as flat runs of three: entries i, i+1 and i+2 are printed as subject,
    // property and object, so i steps by 3.
    for (int i=0 ; i<triples.size() ; i+=3)
    {
        // Example: i = 3 prints Triple :2, since 3/3 + 1 = 2.
        System.out.println("Triple :" + ((i/3)+1));
        System.out.println("  Subject : " + triples.get(i));
        System.out.println("    Property : " + triples.get(i+1));
        System.out.println("       Object : " + triples.get(i+2));
    }
// Printed once after the loop, even when the list is empty and no triple lines appear.
System.out.println("Triples processed");

	}

}
