package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for the vendor's array type descriptor: the name of the array type.
 */
public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name)
  {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn)
  {
    return new ArrayDescriptor(name);
  }

  public String getName()
  {
    return name;
  }
}
