package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stubs.database.Database;

/**
 * The sample model FAMILY (sample.sql) on the stand-in database, and what its queries need.
 */
class Sample
{
    static final String EX = "http://example.org/";

    /** A new connection with the sample model loaded. */
    static Connection load () throws Exception
    {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl",
                                                      "rdf", "rdf");
        Database.runScript(conn, Sample.class.getResourceAsStream("sample.sql"));
        return conn;
    }

    static HashMap<String, String> namespaces ()
    {
        HashMap<String, String> ns = new HashMap<String, String>();
        ns.put("ex", EX);
        ns.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        ns.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        return ns;
    }

    /** Translates the pattern over FAMILY, every column wanted, and runs the SQL. */
    static List<String> query (Connection conn, String pattern) throws Exception
    {
        return query(conn, pattern, null);
    }

    /** The same, over FAMILY with the valid index of inferred triples MDSYS."RDFI_index". */
    static List<String> query (Connection conn, String pattern, String index) throws Exception
    {
        int[] slots = new int[64];
        for (int i = 0; i < slots.length; i++)
            slots[i] = i;
        String[][] vars = new String[1][];
        String sql = new TranslateEngine(0, conn).translateQueryPattern(slots, pattern,
            new String[] { "FAMILY" }, index, index == null ? null : "VALID", namespaces(), null,
            vars, new int[1], new ArrayList<Integer>(), new String[1]);
        return rows(conn, sql, vars[0].length);
    }

    /** A new, empty table for inferred triples, with the columns of a model's view. */
    static void createTable (Connection conn, String table) throws Exception
    {
        Statement st = conn.createStatement();
        st.execute("DROP TABLE IF EXISTS " + table);
        st.execute("CREATE TABLE " + table + " (START_NODE_ID NUMBER(38), P_VALUE_ID NUMBER(38),"
                   + " CANON_END_NODE_ID NUMBER(38), END_NODE_ID NUMBER(38), CTXT2 VARCHAR2(4000))");
        st.close();
    }

    /** The triples of a table of ids as "s p o" of their names, sorted. */
    static List<String> triples (Connection conn, String table) throws Exception
    {
        List<String> triples = new ArrayList<String>();
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT s.VALUE_NAME, p.VALUE_NAME, o.VALUE_NAME FROM " + table + " t,"
            + " MDSYS.RDF_VALUE$ s, MDSYS.RDF_VALUE$ p, MDSYS.RDF_VALUE$ o WHERE"
            + " s.VALUE_ID = t.START_NODE_ID AND p.VALUE_ID = t.P_VALUE_ID"
            + " AND o.VALUE_ID = t.CANON_END_NODE_ID");
        while (rs.next())
            triples.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        rs.close();
        Collections.sort(triples);
        return triples;
    }

    /** The id of a URI or plain literal. */
    static String id (Connection conn, String name) throws Exception
    {
        PreparedStatement ps = conn.prepareStatement(
            "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        String id = rs.next() ? rs.getString(1) : null;
        ps.close();
        return id;
    }

    /** The value columns of the variables (the first of each variable's eight), one line a row. */
    static List<String> rows (Connection conn, String sql, int nVars) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int v = 0; v < nVars; v++)
                row.append(v == 0 ? "" : " ").append(rs.getString(8 * v + 1));
            rows.add(row.toString());
        }
        rs.close();
        Collections.sort(rows);
        return rows;
    }
}
