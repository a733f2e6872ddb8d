package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's node.
 */
public class LogicalNode
{
  private final long id;
  private final double cost;
  private final boolean active;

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
}
