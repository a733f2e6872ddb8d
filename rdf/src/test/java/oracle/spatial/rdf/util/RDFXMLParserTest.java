/*
 * Tests RDFXMLParser on an RDF/XML sample. One test checks that its main method prints the triples
 * of its own document. Another checks that parseRDFXML accepts a valid document and throws
 * RDFException for three broken ones. The last checks that the four triples land in
 * MDSYS.RDF_TRANSIENT_TRIPLES$ whether the document is passed as markup or escaped as text, and
 * that non-ASCII letters survive the load.
 */
package oracle.spatial.rdf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.RDFException;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/**
 * RDF/XML parsed into triples, checked, and loaded into the transient-triples table.
 */
public class RDFXMLParserTest
{
    /**
     * One resource with four properties: a type given by resource, a plain literal with an escaped
     * ampersand, an int-typed literal and a link to another resource.
     */
    static final String DOC =
        "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
        + " xmlns:ex=\"http://example.org/\">"
        + "<rdf:Description rdf:about=\"http://example.org/gina\">"
        + "<rdf:type rdf:resource=\"http://example.org/Person\"/>"
        + "<ex:name>Gina &amp; co</ex:name>"
        + "<ex:age rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\">42</ex:age>"
        + "<ex:knows rdf:resource=\"http://example.org/alice\"/>"
        + "</rdf:Description></rdf:RDF>";

    /**
     * The rows expected back from loaded(), compared in this order; the literal's "&amp;" comes
     * back as a bare ampersand.
     */
    static final List<String> TRIPLES = List.of(
        "<http://example.org/gina> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://example.org/Person>",
        "<http://example.org/gina> <http://example.org/name> \"Gina & co\"",
        "<http://example.org/gina> <http://example.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#int>",
        "<http://example.org/gina> <http://example.org/knows> <http://example.org/alice>");

    /**
     * parseRDFXML takes an oracle.sql.CLOB, so a JDBC Clob made on the same connection is wrapped;
     * setString starts at position 1, the first character in JDBC's counting.
     */
    static CLOB clob (Connection conn, String text) throws Exception
    {
        Clob clob = conn.createClob();
        clob.setString(1, text);
        return new CLOB(clob);
    }

    @Test
    public void mainPrintsTheTriplesOfItsDocument () throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush and the same UTF-8 charset used for decoding at the toString call keep every
        // printed line readable from the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            RDFXMLParser.main(new String[0]);
        }
        finally
        {
            // Restored in finally so that a failing main leaves System.out working for later
            // tests.
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        // Both the triple count and the two-line layout of one triple, with its indentation, must
        // match what main prints.
        assertTrue(printed.contains("Triple :6"), printed);
        assertTrue(printed.contains("Property : <http://www.w3.org/2000/01/rdf-schema#label>\n"
                                    + "       Object : \"Wine Ontology\""), printed);
    }

    @Test
    public void checksAndRefusesDocuments () throws Exception
    {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl");
        // The valid document must parse with no exception before the broken variants are tried.
        RDFXMLParser.parseRDFXML(clob(conn, DOC), 2);
        // In order: the root element left unclosed, a typed node element in place of
        // rdf:Description, and rdf:nodeID in place of rdf:about.
        String[] refused = {
            DOC.replace("</rdf:RDF>", ""),
            DOC.replace("rdf:Description rdf:about", "ex:Person rdf:about")
               .replace("</rdf:Description>", "</ex:Person>"),
            DOC.replace("rdf:about=", "rdf:nodeID=") };
        // Each document is passed as the assertion message, so a failure shows which variant was
        // accepted.
        for (String doc : refused)
            assertThrows(RDFException.class, () -> RDFXMLParser.parseRDFXML(clob(conn, doc), 2), doc);
        conn.close();
    }

    @Test
    public void loadsTheTriplesIntoTheTransientTable () throws Exception
    {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl");
        Statement st = conn.createStatement();
        // The table is emptied first so that loaded() sees only the rows of this parse.
        st.execute("DELETE FROM MDSYS.RDF_TRANSIENT_TRIPLES$");
        RDFXMLParser.parseRDFXML(clob(conn, DOC), 0);
        assertEquals(TRIPLES, loaded(st));

        // bit 1: the document held escaped as text
        st.execute("DELETE FROM MDSYS.RDF_TRANSIENT_TRIPLES$");
        // The ampersand is replaced first. Done after the less-than sign, the "&lt;" just made
        // would become "&amp;lt;".
        String escaped = DOC.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            .replace("\"", "&quot;");
        // With flag 1 the escaped text must yield the same four rows as the markup.
        RDFXMLParser.parseRDFXML(clob(conn, escaped), 1);
        assertEquals(TRIPLES, loaded(st));

        // letters outside ASCII in a literal
        st.execute("DELETE FROM MDSYS.RDF_TRANSIENT_TRIPLES$");
        // ISO-8859-1 has no euro sign, yet the expected row keeps one, so the literal's characters
        // must come through the CLOB unchanged.
        RDFXMLParser.parseRDFXML(clob(conn, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                                       + DOC.replace("Gina &amp;", "Gina M\u00fcller \u20ac")), 0);
        // Only row 1, the name literal, holds the changed text, so only that row is compared.
        assertEquals(TRIPLES.get(1).replace("Gina &", "Gina M\u00fcller \u20ac"), loaded(st).get(1));
        conn.close();
    }

    /**
     * Each row is subject, property and object joined by single spaces, in the order the query
     * returns them.
     */
    static List<String> loaded (Statement st) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = st.executeQuery("SELECT SUBJECT, PROPERTY, OBJECT FROM MDSYS.RDF_TRANSIENT_TRIPLES$");
        while (rs.next())
            rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        rs.close();
        return rows;
    }
}
