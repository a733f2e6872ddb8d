package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's link of a loaded network, with its user data (null
 * until a category is read for it).
 */
public class LogicalNetLink extends LogicalLink
{
  private CategorizedUserData userData;

  LogicalNetLink(long id, long startNodeId, long endNodeId, double cost, int level,
    boolean active, boolean bidirected)
  {
    super(id, startNodeId, endNodeId, cost, level, active, bidirected);
  }

  public CategorizedUserData getCategorizedUserData()
  {
    return userData;
  }

  public void setCategorizedUserData(CategorizedUserData userData)
  {
    this.userData = userData;
  }
}
