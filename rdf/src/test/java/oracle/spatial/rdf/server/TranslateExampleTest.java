/*
 * Translates a pattern whose FILTER sits inside OPTIONAL, runs the SQL on the sample model, and
 * prints the pattern, its variable names and the sorted rows. The age test only blanks ?age, so
 * every named person keeps a row.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The README's translation example: the sample model loaded, a pattern with FILTER and OPTIONAL
 * translated, the SQL run and its rows printed.
 */
public class TranslateExampleTest
{
    @Test
    public void translateAndRun () throws Exception
    {
        Connection conn = Sample.load();
        String pattern = "{ ?p ex:name ?name OPTIONAL { ?p ex:age ?age FILTER (?age > 30) } }";
        // Eight columns per variable, so 24 slots cover up to three variables; this pattern has
        // two.
        int[] slots = new int[24];
        for (int i = 0; i < slots.length; i++)
            slots[i] = i;
        String[][] vars = new String[1][];
        String sql = new TranslateEngine(0, conn).translateQueryPattern(slots, pattern,
            new String[] { "FAMILY" }, null, null, Sample.namespaces(), null, vars, new int[1],
            new ArrayList<Integer>(), new String[1]);

        System.out.println(pattern);
        System.out.println(String.join(" ", vars[0]));
        List<String> rows = Sample.rows(conn, sql, vars[0].length);
        for (String row : rows)
            System.out.println(row);
        // One row for each of the four people with a name.
        assertEquals(4, rows.size());
        conn.close();
    }
}
