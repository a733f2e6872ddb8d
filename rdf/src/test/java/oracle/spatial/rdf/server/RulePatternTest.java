/*
 * Checks how TranslateEngine turns rule patterns and security-policy patterns into stored form.
 * expandPattern rewrites the antecedent and consequent strings in place and returns the ids of
 * their constant URIs, creating names not yet stored. It reports counts through one-element int
 * arrays. processVPDPatterns returns a policy as a list of strings and rewrites the match pattern.
 * queryUnderPolicy stores that list as a constraint in the RDFVPD tables, translates a query with
 * ENF_VPD on and returns the rows it finds.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rule and security-policy patterns resolved against the store, their names created.
 */
public class RulePatternTest
{
    @Test
    public void expandsRulePatterns () throws Exception
    {
        Connection conn = Sample.load();
        TranslateEngine te = new TranslateEngine(0, conn);
        String[] antecedent = { "(?x ex:parentOf ?y) (?y ex:parentOf ?z)" };
        String[] consequent = { "(?x ex:grandParentOf ?z)" };
        int[] inputs = new int[1];
        int[] outputs = new int[1];

        // inputs and outputs are written by the call, so each only needs one element.
        long[] ids = te.expandPattern(antecedent, consequent, Sample.namespaces(), inputs, outputs);

        // Prefixes are expanded, variables upper-cased and the space between triples dropped.
        assertEquals("(?X <http://example.org/parentOf> ?Y)(?Y <http://example.org/parentOf> ?Z)",
                     antecedent[0]);
        assertEquals("(?X <http://example.org/grandParentOf> ?Z)", consequent[0]);
        // The order of the returned ids is not fixed, so both sides are sorted: min then max.
        Arrays.sort(ids);
        long parentOf = Long.parseLong(Sample.id(conn, "http://example.org/parentOf"));
        // grandParentOf has an id here only because expandPattern created it.
        long grandParentOf = Long.parseLong(Sample.id(conn, "http://example.org/grandParentOf"));
        assertArrayEquals(new long[] { Math.min(parentOf, grandParentOf),
                                       Math.max(parentOf, grandParentOf) }, ids);
        assertEquals(1, inputs[0]);
        assertEquals(2, outputs[0]);

        // ?w appears only in the consequent, and such a rule is rejected.
        assertThrows(RDFException.class, () -> te.expandPattern(
            new String[] { "(?x ex:parentOf ?y)" }, new String[] { "(?x ex:grandParentOf ?w)" },
            Sample.namespaces(), inputs, outputs));
        conn.close();
    }

    @Test
    public void processesPolicyPatterns () throws Exception
    {
        Connection conn = Sample.load();
        TranslateEngine te = new TranslateEngine(0, conn);
        String[] match = { "{ ?x ex:age ?y }" };
        String[] apply = { "{ ?x rdf:type ex:Person . ?x ex:knows ?z }" };

        List<String> policy = te.processVPDPatterns(match, apply, Sample.namespaces());

        // Elements 0 and 1 are what queryUnderPolicy stores as the constraint's kind and predicate
        // id; the whole list is stored as an array.
        assertEquals(Arrays.asList("P", Sample.id(conn, "http://example.org/age"), "1",
                                   "257", ":1", Sample.id(conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
                                   Sample.id(conn, "http://example.org/Person"),
                                   "273", ":1", Sample.id(conn, "http://example.org/knows"), ":3"),
                     policy);
        assertEquals("{ ?X <http://example.org/age> ?Y }", match[0].trim());

        // The apply pattern shares no variable with the match pattern, and it is rejected.
        assertThrows(RDFException.class, () -> te.processVPDPatterns(
            new String[] { "{ ?x ex:age ?y }" }, new String[] { "{ ?w ex:knows ?v }" },
            Sample.namespaces()));
        conn.close();
    }

    @Test
    public void enforcesAPolicyOnQueries () throws Exception
    {
        Connection conn = Sample.load();
        // ages are seen only of those who know someone
        assertEquals(Arrays.asList("http://example.org/alice 34", "http://example.org/bob 27"),
                     queryUnderPolicy(conn, "{ ?x ex:age ?y }", "{ ?x ex:knows ?z }",
                                      "{ ?p ex:age ?a }"));
        // Without the policy, carol's age 41 is also returned, because she knows no one.
        assertEquals(3, Sample.query(conn, "{ ?p ex:age ?a }").size());   // without the policy
        conn.close();
    }

    @Test
    public void constrainsAClassReachedThroughRdfType () throws Exception
    {
        Connection conn = Sample.load();
        // persons are seen only when their age is known
        assertEquals(Arrays.asList("http://example.org/alice", "http://example.org/bob",
                                   "http://example.org/carol"),
                     queryUnderPolicy(conn, "{ ?x rdf:type ex:Person }", "{ ?x ex:age ?y }",
                                      "{ ?p rdf:type ex:Person }"));
        conn.close();
    }

    /** The rows of a pattern over FAMILY under a policy of one constraint, made from its patterns. */
    static List<String> queryUnderPolicy (Connection conn, String match, String apply, String pattern)
        throws Exception
    {
        List<String> policy = new TranslateEngine(0, conn).processVPDPatterns(
            new String[] { match }, new String[] { apply }, Sample.namespaces());
        Statement st = conn.createStatement();
        // A policy row, a row linking it to model 1, and its constraint row are added in that
        // order. The child rows take the policy's _ROWID_ from the row inserted first.
        st.execute("INSERT INTO MDSYS.RDFVPD_POLICIES$ VALUES ('POLICY', NULL)");
        st.execute("INSERT INTO MDSYS.RDFVPD_MODELS$ SELECT 1, _ROWID_, 1"
                   + " FROM MDSYS.RDFVPD_POLICIES$ WHERE POLICY_NAME = 'POLICY'");
        PreparedStatement ps = conn.prepareStatement("INSERT INTO MDSYS.RDFVPD_POLICY_COMPL_CONSTR$"
            + " SELECT _ROWID_, ?, 'CONSTRAINT', ?, ?, NULL FROM MDSYS.RDFVPD_POLICIES$"
            + " WHERE POLICY_NAME = 'POLICY'");
        // Parameter 1 gets the match predicate's id and parameter 2 gets the leading "P".
        ps.setString(1, policy.get(1));
        ps.setString(2, policy.get(0));
        ps.setArray(3, conn.createArrayOf("VARCHAR", policy.toArray()));
        ps.executeUpdate();
        ps.close();

        TranslateEngine te = new TranslateEngine(0, conn);
        te.setOptions(" ENF_VPD=T");
        // Sample.rows reads eight columns per variable, so sixteen slots, numbered 0 to 15, cover
        // the up to two variables of these patterns.
        int[] slots = new int[16];
        for (int i = 0; i < slots.length; i++)
            slots[i] = i;
        String[][] vars = new String[1][];
        String sql = te.translateQueryPattern(slots, pattern, new String[] { "FAMILY" }, null,
            null, Sample.namespaces(), null, vars, new int[1], new ArrayList<Integer>(),
            new String[1]);
        List<String> rows = Sample.rows(conn, sql, vars[0].length);

        // Children are deleted before the policy. Each call inserts the same POLICY name, so this
        // cleanup lets the next call start with no policy.
        st.execute("DELETE FROM MDSYS.RDFVPD_POLICY_COMPL_CONSTR$");
        st.execute("DELETE FROM MDSYS.RDFVPD_MODELS$");
        st.execute("DELETE FROM MDSYS.RDFVPD_POLICIES$");
        st.close();
        return rows;
    }
}
