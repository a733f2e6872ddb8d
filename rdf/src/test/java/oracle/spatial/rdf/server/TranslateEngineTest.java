/*
 * Checks that translateQueryPattern, reached mostly through Sample.query, gives SQL whose rows
 * over the sample model FAMILY are the pattern's answers. It covers typed and language-tagged
 * literals, FILTER functions, OPTIONAL, UNION, the parenthesized triple form, a variable
 * predicate, choosing output columns and reading an inferred-triple index. All tests share one
 * connection, opened once before them and closed after.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Patterns translated to SQL that, run on the sample model, gives their rows.
 */
public class TranslateEngineTest
{
    /**
     * Tests must not close this connection. The index table one test creates stays there for the
     * tests after it.
     */
    static Connection conn;

    @BeforeAll
    static void load () throws Exception
    {
        conn = Sample.load();
    }

    @AfterAll
    static void close () throws Exception
    {
        conn.close();
    }

    @Test
    public void translatesPatternsToSqlThatFindsTheirRows () throws Exception
    {
        // The bare number 41 matches carol's age stored as a typed integer.
        assertEquals(Arrays.asList("http://example.org/carol"),
                     Sample.query(conn, "{ ?p ex:greeting \"Bonjour\"@fr . ?p ex:age 41 }"));
        assertEquals(Arrays.asList("http://example.org/bob"),
                     Sample.query(conn, "{ ?p ex:age \"27\"^^xsd:integer }"));
        assertEquals(Arrays.asList("http://example.org/alice Alice 34",
                                   "http://example.org/carol Carol 41"),
                     Sample.query(conn, "{ ?p ex:name ?n . ?p ex:age ?a FILTER (?a > 30) }"));
        // The filter sits inside OPTIONAL, so carol's 41 fails it and leaves ?a unbound without
        // dropping her row.
        assertEquals(Arrays.asList("http://example.org/alice Alice 34",
                                   "http://example.org/bob Bob 27",
                                   "http://example.org/carol Carol null",
                                   "http://example.org/dave Dave null"),
                     Sample.query(conn, "{ ?p ex:name ?n OPTIONAL { ?p ex:age ?a FILTER (?a < 40) } }"));
        // carol matches both branches and gives two rows with different kinds of value for ?x.
        assertEquals(Arrays.asList("http://example.org/alice 34", "http://example.org/bob 27",
                                   "http://example.org/carol 41",
                                   "http://example.org/carol Bonjour"),
                     Sample.query(conn, "{ { ?p ex:age ?x } UNION { ?p ex:greeting ?x } }"));
        assertEquals(Arrays.asList("http://example.org/alice Alice http://example.org/bob",
                                   "http://example.org/bob Bob http://example.org/carol"),
                     Sample.query(conn, "(?p ex:name ?n) (?p ex:knows ?q)"));
    }

    @Test
    public void joinsAPredicateVariableFirstUsedAsSubject () throws Exception
    {
        // ?p is first bound as the subject of rdfs:domain, then used as a predicate twice. teaches
        // is its only match, so both triples bind frank teaches erin.
        assertEquals(Arrays.asList("http://example.org/teaches http://example.org/Teacher"
                                   + " http://example.org/frank http://example.org/erin"
                                   + " http://example.org/frank http://example.org/erin"),
                     Sample.query(conn, "{ ?p <http://www.w3.org/2000/01/rdf-schema#domain> ?c ."
                                  + " ?s ?p ?o . ?t ?p ?u }"));
    }

    @Test
    public void returnsTheRequestedColumnsAfterAnUnselectedVariable () throws Exception
    {
        // only the columns of ?n, the fifth variable; ?r before it is not selected
        TranslateEngine te = new TranslateEngine(0, conn);
        // Variables come in order p q r a n, each with eight columns, so ?n's are 32 to 39 (8 * 4
        // onward). Sample.rows reads columns 1, 9, 17, 25 and 33, and only the last is filled.
        te.setOptions(" HINT0={ ORDERED }");
        String[][] vars = new String[1][];
        String sql = te.translateQueryPattern(new int[] { 32, 33, 34, 35, 36, 37, 38, 39 },
            "{ ?p ex:knows ?q OPTIONAL { ?q ex:knows ?r . ?r ex:age ?a } ?p ex:name ?n }",
            new String[] { "FAMILY" }, null, null, Sample.namespaces(), null, vars, new int[1],
            new ArrayList<Integer>(), new String[1]);
        assertEquals(Arrays.asList("null null null null Alice", "null null null null Bob"),
                     Sample.rows(conn, sql, 5));
    }

    @Test
    public void readsTheInferredTriplesOfAnIndex () throws Exception
    {
        Sample.createTable(conn, "MDSYS.RDFI_FAMILY_RDFS");
        // The table name pairs with index "FAMILY_RDFS", since Sample.query reads
        // MDSYS."RDFI_index". dave and erin are Persons only through the inferred rows.
        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "RDFS" },
                            "MDSYS.RDFI_FAMILY_RDFS").run();
        assertEquals(Arrays.asList("http://example.org/alice", "http://example.org/bob",
                                   "http://example.org/carol", "http://example.org/dave",
                                   "http://example.org/erin"),
                     Sample.query(conn, "{ ?p rdf:type ex:Person }", "FAMILY_RDFS"));
    }

    @Test
    public void filtersOnValues () throws Exception
    {
        assertEquals(Arrays.asList("http://example.org/alice Alice",
                                   "http://example.org/bob Bob"),
                     Sample.query(conn, "{ ?p ex:name ?n FILTER (?n = \"Bob\" || "
                                  + "str(?p) = \"http://example.org/alice\") }"));
        // Only carol's 41 passes both tests: 41 + 3 = 44 > 40 and 41 - 2 = 39 < 40, while alice's
        // 34 gives 37, which fails.
        assertEquals(Arrays.asList("http://example.org/carol 41"),
                     Sample.query(conn, "{ ?p ex:age ?a FILTER (?a + 3 > 40 && ?a -2 < 40) }"));
        // The "i" flag ignores case, so Alice and Bob match ^[ab] while Carol and Dave do not.
        assertEquals(Arrays.asList("http://example.org/alice Alice",
                                   "http://example.org/bob Bob"),
                     Sample.query(conn, "{ ?p ex:name ?n FILTER (regex(?n, \"^[ab]\", \"i\")) }"));
        assertEquals(Arrays.asList("http://example.org/carol Bonjour"),
                     Sample.query(conn, "{ ?p ex:greeting ?g FILTER (lang(?g) = \"fr\") }"));
        assertEquals(Arrays.asList("http://example.org/bob 27"),
                     Sample.query(conn, "{ ?p ex:age ?a FILTER (datatype(?a) = xsd:integer"
                                  + " && sameTerm(?p, ex:bob)) }"));
        assertEquals(Arrays.asList("http://example.org/dave Dave null"),
                     Sample.query(conn, "{ ?p ex:name ?n OPTIONAL { ?p ex:age ?a } FILTER (!bound(?a)) }"));
    }

    @Test
    public void filterOnAnUnboundVariable () throws Exception
    {
        // ?z is never bound, so comparing it keeps no row, while !bound(?z) keeps all four named
        // people.
        assertEquals(Arrays.asList(), Sample.query(conn, "{ ?p ex:name ?n FILTER (?z > 3) }"));
        assertEquals(4, Sample.query(conn, "{ ?p ex:name ?n FILTER (!bound(?z)) }").size());
    }

    @Test
    public void variablesAndUnparse () throws Exception
    {
        TranslateEngine te = new TranslateEngine(0, conn);
        // Only variables of the triples are returned, upper-cased, so ?z, which is only in FILTER,
        // is left out.
        assertArrayEquals(new String[] { "P", "A" },
                          te.getPatternVariables("{ ?p ex:age ?a FILTER (?z > ?a) }"));

        te.parser.reset();
        ASTInput triples = te.parser.parse("(?s ex:age \"34\"^^xsd:integer) "
                                           + "(?s ex:greeting \"Bonjour\"@fr)", Sample.namespaces());
        triples.collect();
        // unparse writes prefixes in full and variables upper-cased, with no space between
        // triples.
        assertEquals("(?S <http://example.org/age> \"34\"^^<http://www.w3.org/2001/XMLSchema#integer>)"
                     + "(?S <http://example.org/greeting> \"Bonjour\"@fr)",
                     te.unparse(triples.getTriples(), null, null));
    }

    @Test
    public void parseErrors () throws Exception
    {
        TranslateEngine te = new TranslateEngine(0, conn);
        // The cases are a missing object, a trailing ';' and the prefix foaf, which
        // Sample.namespaces lacks. Each pattern is also the message shown on failure.
        for (String pattern : new String[] { "{ ?p ex:name }", "{ ?p ex:name ?n ; }",
                                             "{ ?p foaf:name ?n }" })
            assertThrows(ParseException.class, () -> Sample.query(conn, pattern), pattern);
    }
}
