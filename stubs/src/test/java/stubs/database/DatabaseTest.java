package stubs.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

/**
 * The database stand-in through the vendor's driver types: the URLs, the in-database connection,
 * the spatial types and operators and the dictionary views.
 */
public class DatabaseTest
{
  private static Connection connect(String user) throws SQLException
  {
    return DriverManager.getConnection("jdbc:oracle:thin:@192.0.2.1:1521:orcl", user, "x");
  }

  private static List<String> column(Statement st, String sql) throws SQLException
  {
    List<String> values = new ArrayList<String>();
    ResultSet rs = st.executeQuery(sql);
    while (rs.next())
      values.add(rs.getString(1));
    rs.close();
    return values;
  }

  /** Called from SQL: the session id seen through the in-database URL. */
  public static String sessionId() throws SQLException
  {
    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    ResultSet rs = conn.createStatement().executeQuery("select session_id() from dual");
    rs.next();
    String id = rs.getString(1);
    conn.close();
    return id;
  }

  @Test
  public void everyVendorUrlReachesTheStandIn() throws Exception
  {
    String[] urls = { "jdbc:oracle:thin:@db.example.com:1521:orcl",
      "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(HOST=10.0.0.1)))", "jdbc:oracle:kprb:",
      "jdbc:default:connection:" };
    for (String url : urls)
    {
      Connection conn = DriverManager.getConnection(url);
      assertTrue(conn instanceof OracleConnection, url);
      assertEquals("[PUBLIC]", column(conn.createStatement(), "select current_schema from dual")
        .toString(), url);
      conn.close();
    }
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:11010:spatial");
    ds.setUser("scott");
    Connection conn = ds.getConnection();
    assertEquals("[SCOTT]", column(conn.createStatement(), "select current_schema from dual")
      .toString());
    ((OracleConnection) conn).close(OracleConnection.PROXY_SESSION);
    assertTrue(!conn.isClosed());
    conn.close();
    assertTrue(conn.isClosed());
    assertTrue(new oracle.jdbc.OracleDriver().defaultConnection() instanceof OracleConnection);
  }

  @Test
  public void inDatabaseUrlGivesTheCallingSession() throws Exception
  {
    Connection conn = connect("session_test");
    Statement st = conn.createStatement();
    st.execute("create alias if not exists session_id_inside for "
      + "'stubs.database.DatabaseTest.sessionId'");
    List<String> inside = column(st, "select session_id_inside() from dual");
    assertEquals(column(st, "select session_id() from dual"), inside);
    assertEquals(inside, column(st, "select session_id_inside() from dual"));
    conn.close();
  }

  @Test
  public void geometriesAndOperators() throws Exception
  {
    Connection conn = connect("sdo_test");
    Statement st = conn.createStatement();
    st.execute("create table roads (id number(10), name varchar2(20), "
      + "geometry mdsys.sdo_geometry)");
    String[] lines = { "0,0, 10,0", "0,1, 10,1", "0,5, 10,5", "0,-2, 10,-2" };
    for (int i = 0; i < lines.length; i++)
      st.execute("insert into roads values (" + i + ", 'road ''" + i + "''', "
        + "MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), "
        + "MDSYS.SDO_ORDINATE_ARRAY(" + lines[i] + ")))");
    st.execute("insert into user_sdo_geom_metadata (table_name, column_name, srid) "
      + "values ('ROADS', 'GEOMETRY', 8307)");

    ResultSet rs = st.executeQuery("select r.name, r.geometry.sdo_ordinates, r.geometry.sdo_gtype "
      + "from roads r where r.id = 1");
    assertTrue(rs instanceof OracleResultSet);
    rs.next();
    assertEquals("road '1'", rs.getString(1));
    assertEquals("[0.0, 1.0, 10.0, 1.0]",
      java.util.Arrays.toString(((ARRAY) rs.getArray(2)).getDoubleArray()));
    assertEquals(2002, rs.getInt(3));

    // The three nearest of the four lines to (5, 0.6), nearest first, with their distances.
    assertEquals("[1 0.4, 0 0.6, 3 2.6]", column(st, "select a.id || ' ' || "
      + "round(mdsys.SDO_NN_DISTANCE(7), 3) from roads a where SDO_NN(a.geometry, "
      + "mdsys.sdo_geometry(2001, 8307, mdsys.sdo_point_type(5, 0.6, null), null, null), "
      + "'SDO_NUM_RES=3', 7) = 'TRUE' order by mdsys.SDO_NN_DISTANCE(7)").toString());
    // Filters apply to the three nearest only.
    assertEquals("[]", column(st, "select a.id from roads a where SDO_NN(a.geometry, "
      + "mdsys.sdo_geometry(2001, 8307, mdsys.sdo_point_type(5, 0.6, null), null, null), "
      + "'sdo_num_res=3') = 'TRUE' and a.id = 2").toString());

    st.execute("create table zones (name varchar2(10), geom mdsys.sdo_geometry)");
    st.execute("insert into zones values ('box', sdo_geometry(2003, 8307, null, "
      + "sdo_elem_info_array(1,1003,3), sdo_ordinate_array(0,0, 10,10)))");
    st.execute("insert into zones values ('holed', sdo_geometry(2003, 8307, null, "
      + "sdo_elem_info_array(1,1003,1, 11,2003,1), sdo_ordinate_array(0,0, 10,0, 10,10, "
      + "0,10, 0,0, 4,4, 4,6, 6,6, 6,4, 4,4)))");
    String[][] relations = { { "5,5", "CONTAINS", "[box]" }, { "10,5", "CONTAINS", "[]" },
      { "10,5", "mask=CONTAINS+COVERS", "[box, holed]" }, { "5,5", "ANYINTERACT", "[box]" },
      { "20,5", "DISJOINT", "[box, holed]" }, { "0,0", "TOUCH", "[box, holed]" } };
    for (String[] r : relations)
      assertEquals(r[2], column(st, "select name from zones a where sdo_relate(a.geom, "
        + "MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(" + r[0] + ", NULL), NULL, NULL), "
        + "'mask=" + r[1].replace("mask=", "") + "') = 'TRUE' order by name").toString(),
        r[0] + " " + r[1]);

    assertEquals("[ROADS, ZONES]",
      column(st, "select table_name from user_tables order by 1").toString());
    assertEquals("[8307]", column(st, "select srid from all_sdo_geom_metadata where "
      + "owner = 'SDO_TEST' and table_name = 'ROADS'").toString());
    Connection other = connect("other");
    assertEquals("[]", column(other.createStatement(),
      "select srid from user_sdo_geom_metadata").toString());
    other.close();
    conn.close();
  }
}
