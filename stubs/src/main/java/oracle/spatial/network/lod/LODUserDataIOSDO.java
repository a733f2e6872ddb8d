package oracle.spatial.network.lod;

import java.sql.Connection;

/**
 * Stand-in for the vendor network engine's base of user data readers on the database: the
 * connection they read on and the category they read.
 */
public abstract class LODUserDataIOSDO implements LODUserDataIO
{
  protected Connection conn;
  private int categoryId;

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  public void setCategoryId(int categoryId)
  {
    this.categoryId = categoryId;
  }

  public int getCategoryId()
  {
    return categoryId;
  }
}
