package stubs.database;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Dimension;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.IntersectionMatrix;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;

/**
 * Stand-in for the vendor's spatial operators (schema MDSYS), as H2 functions over geometry ROW
 * values (mdsys.sql), computed with JTS. Distances are planar, in the units of the ordinates.
 */
public class Sdo
{
  private static final GeometryFactory FACTORY = new GeometryFactory();
  private static final Pattern MASK = Pattern.compile("(?i)\\bmask\\s*=\\s*([A-Z+]+)");

  /** MDSYS.SDO_NN(geometry, query, radius): within the radius, or any without one. */
  public static String nn(ResultSet geometry, ResultSet query, Double radius)
    throws SQLException
  {
    if (geometry == null || query == null)
      return "FALSE";
    return radius == null || distance(geometry, query) <= radius ? "TRUE" : "FALSE";
  }

  public static Double distance(ResultSet geometry, ResultSet query) throws SQLException
  {
    if (geometry == null || query == null)
      return null;
    return geometry(geometry).distance(geometry(query));
  }

  /** SDO_RELATE(geometry, query, 'mask=A+B'): true when any of the masks holds. */
  public static String relate(ResultSet geometry, ResultSet query, String params)
    throws SQLException
  {
    if (geometry == null || query == null)
      return "FALSE";
    Geometry a = geometry(geometry);
    Geometry b = geometry(query);
    Matcher m = MASK.matcher(params);
    for (String mask : (m.find() ? m.group(1) : "ANYINTERACT").toUpperCase().split("\\+"))
      if (relates(a, b, mask))
        return "TRUE";
    return "FALSE";
  }

  /** The relation of each mask (they exclude each other, as the nine-intersection model's). */
  private static boolean relates(Geometry a, Geometry b, String mask) throws SQLException
  {
    IntersectionMatrix im = a.relate(b);
    boolean equal = im.isEquals(a.getDimension(), b.getDimension());
    boolean overlap = im.matches("T********") && !im.isCovers() && !im.isCoveredBy();
    boolean boundariesMeet = im.get(Location.BOUNDARY, Location.BOUNDARY) != Dimension.FALSE;
    switch (mask)
    {
      case "ANYINTERACT": return im.isIntersects();
      case "DISJOINT": return im.isDisjoint();
      case "TOUCH": return im.isTouches(a.getDimension(), b.getDimension());
      case "EQUAL": return equal;
      case "CONTAINS": return im.matches("T**FF*FF*");
      case "INSIDE": return im.matches("TFF*FF***");
      case "COVERS": return im.isCovers() && !equal && !im.matches("T**FF*FF*");
      case "COVEREDBY": return im.isCoveredBy() && !equal && !im.matches("TFF*FF***");
      case "ON": return im.isIntersects() && im.matches("F*FF*F***");
      case "OVERLAPBDYDISJOINT": return overlap && !boundariesMeet;
      case "OVERLAPBDYINTERSECT": return overlap && boundariesMeet;
      default: throw new SQLException("Unknown mask " + mask);
    }
  }

  /**
   * A geometry ROW(SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES) as JTS: the point,
   * or the point, line and polygon elements (straight edges; rectangles) of the ordinates.
   */
  static Geometry geometry(ResultSet row) throws SQLException
  {
    row.next();
    int dims = Math.max(row.getInt(1) / 1000, 2);
    Array info = row.getArray(4);
    Array ordinates = row.getArray(5);
    if (ordinates == null)
    {
      ResultSet point = (ResultSet) row.getObject(3);
      point.next();
      return FACTORY.createPoint(new Coordinate(point.getDouble(1), point.getDouble(2)));
    }
    Object[] e = (Object[]) info.getArray();
    Object[] o = (Object[]) ordinates.getArray();
    List<Geometry> parts = new ArrayList<Geometry>();
    List<LinearRing> rings = new ArrayList<LinearRing>();
    for (int i = 0; i + 2 < e.length; i += 3)
    {
      int start = number(e[i]) - 1;
      int etype = number(e[i + 1]);
      int end = i + 3 < e.length ? number(e[i + 3]) - 1 : o.length;
      Coordinate[] c = new Coordinate[(end - start) / dims];
      for (int k = 0; k < c.length; k++)
        c[k] = new Coordinate(((Number) o[start + k * dims]).doubleValue(),
          ((Number) o[start + k * dims + 1]).doubleValue());
      if (etype == 1)
        for (Coordinate p : c)
          parts.add(FACTORY.createPoint(p));
      else if (etype == 2)
        parts.add(FACTORY.createLineString(c));
      else if (etype % 1000 == 3)
      {
        if (number(e[i + 2]) == 3)
          c = new Coordinate[] { c[0], new Coordinate(c[1].x, c[0].y), c[1],
            new Coordinate(c[0].x, c[1].y), c[0] };
        if (etype != 2003)
          polygon(rings, parts);
        rings.add(FACTORY.createLinearRing(c));
      } else
        throw new SQLException("Unsupported element type " + etype);
    }
    polygon(rings, parts);
    return FACTORY.buildGeometry(parts);
  }

  /** Adds the polygon of the rings gathered so far (shell, then holes), if any. */
  private static void polygon(List<LinearRing> rings, List<Geometry> parts)
  {
    if (rings.isEmpty())
      return;
    parts.add(FACTORY.createPolygon(rings.get(0),
      rings.subList(1, rings.size()).toArray(new LinearRing[0])));
    rings.clear();
  }

  private static int number(Object value)
  {
    return ((Number) value).intValue();
  }

  /**
   * Makes USER_SDO_GEOM_METADATA writable, as the vendor's is: a row inserted there is the
   * current schema's.
   */
  public static class MetadataInsert implements Trigger
  {
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
    {
      PreparedStatement st = conn.prepareStatement(
        "INSERT INTO MDSYS.SDO_GEOM_METADATA_TABLE VALUES (CURRENT_SCHEMA, ?, ?, ?)");
      for (int i = 0; i < 3; i++)
        st.setObject(i + 1, newRow[i]);
      st.execute();
      st.close();
    }
  }
}
