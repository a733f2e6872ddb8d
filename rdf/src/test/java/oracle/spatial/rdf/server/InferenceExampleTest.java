package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The README's inference example, as the database calls the engine: the sample model loaded, the
 * RDFS rulebase run over it into a table, and the inferred triples about the sample's own names
 * printed (those that only say something is an rdfs:Resource left out).
 */
public class InferenceExampleTest
{
    @Test
    public void inferAndPrint () throws Exception
    {
        Connection conn = Sample.load();
        Sample.createTable(conn, "MDSYS.RDFI_FAMILY_RDFS");
        new InferenceEngine(new String[] { "FAMILY" }, new String[] { "RDFS" },
                            "MDSYS.RDFI_FAMILY_RDFS").run();

        List<String> inferred = Sample.triples(conn, "MDSYS.RDFI_FAMILY_RDFS");
        System.out.println(inferred.size() + " triples inferred, among them:");
        for (String triple : inferred)
            if (triple.startsWith(Sample.EX) && !triple.endsWith("rdf-schema#Resource"))
                System.out.println(triple.replace(Sample.EX, "ex:")
                                   .replace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:")
                                   .replace("http://www.w3.org/2000/01/rdf-schema#", "rdfs:"));
        assertTrue(inferred.contains(Sample.EX + "erin http://www.w3.org/1999/02/22-rdf-syntax-ns#type "
                                     + Sample.EX + "Person"));
        conn.close();
    }
}
