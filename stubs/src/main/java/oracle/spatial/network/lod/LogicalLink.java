package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's link: from its start node to its end node, and back
 * when it is bidirected. Searches at a link level take the links of that level and higher.
 */
public class LogicalLink
{
  private final long id;
  private final long startNodeId;
  private final long endNodeId;
  private final double cost;
  private final int level;
  private final boolean active;
  private final boolean bidirected;

  public LogicalLink(long id, long startNodeId, long endNodeId, double cost, int level,
    boolean active, boolean bidirected)
  {
    this.id = id;
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.cost = cost;
    this.level = level;
    this.active = active;
    this.bidirected = bidirected;
  }

  public long getId()
  {
    return id;
  }

  public long getStartNodeId()
  {
    return startNodeId;
  }

  public long getEndNodeId()
  {
    return endNodeId;
  }

  public double getCost()
  {
    return cost;
  }

  public int getLevel()
  {
    return level;
  }

  public boolean isActive()
  {
    return active;
  }

  public boolean isBidirected()
  {
    return bidirected;
  }
}
