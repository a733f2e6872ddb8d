/*
 * Checks that InferenceEngine, given model names, rulebase names and an output table, writes into
 * that table the id rows of the triples its rules derive, and that Sample.triples reads them back
 * as sorted "s p o" name strings. Each test loads the sample, recreates the output table, runs the
 * engine and compares the result. The RDFS rulebase is run over FAMILY and over a small model
 * BAGS. Rules stored in tables named MDSYS.RDFR_<rulebase> are run over FAMILY and over a small
 * model KIN. emptyModel and runOnKin build those extra models, each under its own model id.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Forward-chaining inference of the RDFS rulebase, and of rules of a test rulebase, over the
 * sample model.
 */
public class InferenceEngineTest
{
    /**
     * Sample.triples returns full names, so expected triples are built by joining these prefixes
     * with local names.
     */
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

    @Test
    public void infersUntilNothingIsNewAndUpdates () throws Exception
    {
        Connection conn = Sample.load();
        // The table is dropped and recreated so rows from an earlier run are gone, and it exists
        // before run() writes into it.
        Sample.createTable(conn, "MDSYS.RDFI_FAMILY_TEST");
        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "RDFS" },
                            "MDSYS.RDFI_FAMILY_TEST").run();
        List<String> inferred = Sample.triples(conn, "MDSYS.RDFI_FAMILY_TEST");
        assertTrue(inferred.contains("http://example.org/erin " + RDF + "type http://example.org/Person"));
        assertTrue(inferred.contains("http://example.org/frank " + RDF + "type http://example.org/Teacher"));
        assertTrue(inferred.contains("http://example.org/knows " + RDF + "type " + RDF + "Property"));
        assertTrue(inferred.contains("http://example.org/Student " + RDFS + "subClassOf " + RDFS + "Resource"));
        // alice is asserted a Person in FAMILY, so this checks that triples already in the model
        // are not copied into the output table.
        assertFalse(inferred.contains("http://example.org/alice " + RDF + "type http://example.org/Person"));

        // at the fixpoint, another run adds nothing
        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "RDFS" },
                            "MDSYS.RDFI_FAMILY_TEST").run();
        // The lists would differ if the second run added any row, including a duplicate of one
        // already there.
        assertEquals(inferred, Sample.triples(conn, "MDSYS.RDFI_FAMILY_TEST"));

        Statement st = conn.createStatement();
        // Adds grace rdf:type Student to model 1, the model FAMILY uses here. CREATENODE yields
        // the id of each name, and the object's id fills both end columns.
        st.execute("INSERT INTO MDSYS.RDF_LINK$ (MODEL_ID, START_NODE_ID, P_VALUE_ID,"
                   + " CANON_END_NODE_ID, END_NODE_ID) SELECT 1, S, P, O, O FROM (SELECT"
                   + " RDF_APIS_INTERNAL.CREATENODE('http://example.org/grace') S,"
                   + " RDF_APIS_INTERNAL.CREATENODE('" + RDF + "type') P,"
                   + " RDF_APIS_INTERNAL.CREATENODE('http://example.org/Student') O)");
        st.close();
        // update takes the index name, and its triples live in MDSYS.RDFI_FAMILY_TEST. That is the
        // MDSYS."RDFI_index" naming that Sample.query reads.
        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "RDFS" },
                            "MDSYS.RDFI_FAMILY_TEST").update("FAMILY_TEST");
        List<String> updated = Sample.triples(conn, "MDSYS.RDFI_FAMILY_TEST");
        assertTrue(updated.contains("http://example.org/grace " + RDF + "type http://example.org/Person"));
        // Exactly two rows may be new: grace rdf:type Person and grace rdf:type rdfs:Resource. Any
        // other added row breaks the count.
        assertEquals(inferred.size() + 2, updated.size());   // and grace is an rdfs:Resource
        conn.close();
    }

    @Test
    public void rulesOfARulebase () throws Exception
    {
        Connection conn = Sample.load();
        Statement st = conn.createStatement();
        // Rulebase TEST is read from this table, whose name is RDFR_ followed by the rulebase
        // name. IF NOT EXISTS keeps an older table, so the DELETE below clears its old rules.
        st.execute("CREATE TABLE IF NOT EXISTS MDSYS.RDFR_TEST (RULE_NAME VARCHAR2(30),"
                   + " ANTECEDENTS VARCHAR2(4000), FILTER VARCHAR2(4000), CONSEQUENTS VARCHAR2(4000))");
        st.execute("DELETE FROM MDSYS.RDFR_TEST");
        // FRIEND chains knows twice: alice knows bob and bob knows carol, which gives alice
        // friendOfFriend carol. SENIOR matches carol's typed age 41 and gives a language-tagged
        // literal, whose stored name reads as plain "senior". NOWHERE names a predicate no triple
        // uses.
        st.execute("INSERT INTO MDSYS.RDFR_TEST VALUES"
                   + " ('FRIEND', '(?x <http://example.org/knows> ?y) (?y <http://example.org/knows> ?z)',"
                   + "  NULL, '(?x <http://example.org/friendOfFriend> ?z)'),"
                   + " ('SENIOR', '(?x <http://example.org/age> \"41\"^^xsd:integer)', NULL,"
                   + "  '(?x <http://example.org/group> \"senior\"@en)'),"
                   + " ('NOWHERE', '(?x <http://example.org/nowhere> ?y)', NULL,"
                   + "  '(?x <http://example.org/somewhere> ?y)')");
        st.close();
        Sample.createTable(conn, "MDSYS.TEST_INFERRED");

        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "TEST" },
                            "MDSYS.TEST_INFERRED").run();

        // Only these two rows appear, since rulebase TEST alone is run and no RDFS triples are
        // added.
        assertEquals(Arrays.asList(
            "http://example.org/alice http://example.org/friendOfFriend http://example.org/carol",
            "http://example.org/carol http://example.org/group senior"),
            Sample.triples(conn, "MDSYS.TEST_INFERRED"));
        // a rule whose constant is in no triple is skipped
        assertNull(Sample.id(conn, "http://example.org/somewhere"));
        conn.close();
    }

    /** Registers the model of that id and name, with its view and no triples. */
    static void emptyModel (Connection conn, int id, String name) throws Exception
    {
        // MERGE keyed on MODEL_ID inserts the row or replaces the name of an existing id, so
        // repeated loads don't fail.
        PreparedStatement ps = conn.prepareStatement("MERGE INTO MDSYS.RDF_MODEL_INTERNAL$ KEY (MODEL_ID) VALUES (?, ?)");
        ps.setInt(1, id);
        ps.setString(2, name);
        ps.execute();
        // Removes triples left in this model by earlier runs, so the model starts empty.
        ps = conn.prepareStatement("DELETE FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = ?");
        ps.setInt(1, id);
        ps.execute();
        // The view is named MDSYS."RDFM_<name>" and shows only this model's rows, with the same
        // columns createTable gives an inferred table. The name is quoted so its case is kept.
        conn.createStatement().execute("CREATE OR REPLACE VIEW MDSYS.\"RDFM_" + name + "\" AS SELECT START_NODE_ID,"
            + " P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, CTXT2 FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = " + id);
    }

    /**
     * One run of the rulebase of the given rows over the model KIN (ann is ben's parent and 40,
     * ben is cid's parent and 17) into MDSYS.KIN_INFERRED.
     */
    static Connection runOnKin (String rulebase, String rules) throws Exception
    {
        Connection conn = Sample.load();
        Statement st = conn.createStatement();
        emptyModel(conn, 3, "KIN");
        // Subjects and predicates get the example.org prefix through ||, while objects are given
        // whole: URIs for parentOf, typed integer literals for age.
        st.execute("INSERT INTO MDSYS.RDF_LINK$ (MODEL_ID, START_NODE_ID, P_VALUE_ID,"
                   + " CANON_END_NODE_ID, END_NODE_ID) SELECT 3, RDF_APIS_INTERNAL.CREATENODE(S),"
                   + " RDF_APIS_INTERNAL.CREATENODE(P), RDF_APIS_INTERNAL.CREATENODE(O),"
                   + " RDF_APIS_INTERNAL.CREATENODE(O) FROM (SELECT 'http://example.org/' || S S,"
                   + " 'http://example.org/' || P P, O FROM (VALUES"
                   + " ('ann', 'parentOf', 'http://example.org/ben'),"
                   + " ('ben', 'parentOf', 'http://example.org/cid'),"
                   + " ('ann', 'age', '\"40\"^^<http://www.w3.org/2001/XMLSchema#integer>'),"
                   + " ('ben', 'age', '\"17\"^^<http://www.w3.org/2001/XMLSchema#integer>')) T(S, P, O))");
        // The rulebase table is MDSYS.RDFR_<rulebase>. rules must be one or more parenthesized
        // rows separated by commas, since it is appended after VALUES.
        st.execute("CREATE TABLE IF NOT EXISTS MDSYS.RDFR_" + rulebase + " (RULE_NAME VARCHAR2(30),"
                   + " ANTECEDENTS VARCHAR2(4000), FILTER VARCHAR2(4000), CONSEQUENTS VARCHAR2(4000))");
        st.execute("DELETE FROM MDSYS.RDFR_" + rulebase);
        st.execute("INSERT INTO MDSYS.RDFR_" + rulebase + " VALUES " + rules);
        st.close();
        Sample.createTable(conn, "MDSYS.KIN_INFERRED");
        new InferenceEngine(new String[] { "KIN" }, new String[] { rulebase },
                            "MDSYS.KIN_INFERRED").run();
        // The connection is left open for the caller to read the result and close.
        return conn;
    }

    @Test
    public void aRuleReadsWhatAnotherInfersInTheSameRun () throws Exception
    {
        // childOf exists only as CHILD's output, so DESCENDANT's matches prove a rule sees triples
        // derived earlier in the same run. For example, ann parentOf ben gives ben childOf ann,
        // which gives ben descendantOf ann.
        Connection conn = runOnKin("KINSHIP",
            "('CHILD', '(?x <http://example.org/parentOf> ?y)', NULL,"
            + "  '(?y <http://example.org/childOf> ?x)'),"
            + " ('DESCENDANT', '(?a <http://example.org/childOf> ?b)', NULL,"
            + "  '(?a <http://example.org/descendantOf> ?b)')");
        assertEquals(Arrays.asList(
            "http://example.org/ben http://example.org/childOf http://example.org/ann",
            "http://example.org/ben http://example.org/descendantOf http://example.org/ann",
            "http://example.org/cid http://example.org/childOf http://example.org/ben",
            "http://example.org/cid http://example.org/descendantOf http://example.org/ben"),
            Sample.triples(conn, "MDSYS.KIN_INFERRED"));
        conn.close();
    }

    @Test
    public void aFilteredRuleAddsOnlyTheMatchesItKeeps () throws Exception
    {
        // The filter tests the bound age: ann at 40 passes ?a >= 18 and ben at 17 fails, so one
        // triple is added.
        Connection conn = runOnKin("ADULTS", "('ADULT', '(?p <http://example.org/age> ?a)', '?a >= 18',"
            + " '(?p <" + RDF + "type> <http://example.org/Adult>)')");
        assertEquals(Arrays.asList("http://example.org/ann " + RDF + "type http://example.org/Adult"),
                     Sample.triples(conn, "MDSYS.KIN_INFERRED"));
        conn.close();
    }

    @Test
    public void containerMembershipAxioms () throws Exception
    {
        Connection conn = Sample.load();
        Statement st = conn.createStatement();
        // Model id 2 holds the single triple bag rdf:_1 alice inserted next.
        emptyModel(conn, 2, "BAGS");
        st.execute("INSERT INTO MDSYS.RDF_LINK$ (MODEL_ID, START_NODE_ID, P_VALUE_ID,"
                   + " CANON_END_NODE_ID, END_NODE_ID) SELECT 2, S, P, O, O FROM (SELECT"
                   + " RDF_APIS_INTERNAL.CREATENODE('http://example.org/bag') S,"
                   + " RDF_APIS_INTERNAL.CREATENODE('" + RDF + "_1') P,"
                   + " RDF_APIS_INTERNAL.CREATENODE('http://example.org/alice') O)");
        st.close();
        Sample.createTable(conn, "MDSYS.BAGS_INFERRED");

        new InferenceEngine(new String[] { "BAGS" }, new String[] { "RDFS" },
                            "MDSYS.BAGS_INFERRED").run();

        List<String> inferred = Sample.triples(conn, "MDSYS.BAGS_INFERRED");
        // The membership property rdf:_1 gets its RDFS typing, domain and subPropertyOf
        // rdfs:member. Through that subproperty, bag rdfs:member alice is derived.
        assertTrue(inferred.contains(RDF + "_1 " + RDF + "type " + RDFS + "ContainerMembershipProperty"));
        assertTrue(inferred.contains(RDF + "_1 " + RDFS + "domain " + RDFS + "Resource"));
        assertTrue(inferred.contains(RDF + "_1 " + RDFS + "subPropertyOf " + RDFS + "member"));
        assertTrue(inferred.contains("http://example.org/bag " + RDFS + "member http://example.org/alice"));
        conn.close();
    }
}
