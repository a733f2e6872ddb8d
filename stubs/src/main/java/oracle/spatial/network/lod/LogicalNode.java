package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's node, with the highest level of its links and its
 * user data (null until a category is read for it).
 */
public class LogicalNode
{
  private final long id;
  private final double cost;
  private final boolean active;
  int maxLinkLevel = 1;
  private CategorizedUserData userData;

  public LogicalNode(long id, double cost, boolean active)
  {
    this.id = id;
    this.cost = cost;
    this.active = active;
  }

  public long getId()
  {
    return id;
  }

  public double getCost()
  {
    return cost;
  }

  public boolean isActive()
  {
    return active;
  }

  public int getMaxLinkLevel()
  {
    return maxLinkLevel;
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
