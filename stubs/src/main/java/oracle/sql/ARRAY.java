package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the vendor's array value: an array of the stand-in database (as its result sets
 * return them, or made from elements), with the vendor's typed getter.
 */
public class ARRAY implements Array
{
  private final Array array;

  public ARRAY(Array array)
  {
    this.array = array;
  }

  /**
   * A new array of the given elements (an array, primitive or not) on the connection.
   */
  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
    throws SQLException
  {
    Object[] values = new Object[java.lang.reflect.Array.getLength(elements)];
    for (int i = 0; i < values.length; i++)
      values[i] = java.lang.reflect.Array.get(elements, i);
    array = conn.createArrayOf(descriptor.getName(), values);
  }

  public double[] getDoubleArray() throws SQLException
  {
    Object[] values = (Object[]) array.getArray();
    double[] result = new double[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = ((Number) values[i]).doubleValue();
    return result;
  }

  public String getBaseTypeName() throws SQLException
  {
    return array.getBaseTypeName();
  }

  public int getBaseType() throws SQLException
  {
    return array.getBaseType();
  }

  /**
   * The elements; numbers as BigDecimal[], as the vendor's number collections give them.
   */
  public Object getArray() throws SQLException
  {
    Object values = array.getArray();
    int type = array.getBaseType();
    if ((type == Types.NUMERIC || type == Types.DECIMAL) && values instanceof Object[])
      return Arrays.copyOf((Object[]) values, ((Object[]) values).length, BigDecimal[].class);
    return values;
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    return array.getArray(map);
  }

  public Object getArray(long index, int count) throws SQLException
  {
    return array.getArray(index, count);
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return array.getArray(index, count, map);
  }

  public ResultSet getResultSet() throws SQLException
  {
    return array.getResultSet();
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    return array.getResultSet(map);
  }

  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    return array.getResultSet(index, count);
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
    throws SQLException
  {
    return array.getResultSet(index, count, map);
  }

  public void free() throws SQLException
  {
    array.free();
  }

  public String toString()
  {
    return array.toString();
  }
}
