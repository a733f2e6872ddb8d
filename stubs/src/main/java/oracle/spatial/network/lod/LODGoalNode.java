package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's goal filter: which nodes a search may answer.
 */
public interface LODGoalNode
{
  boolean isGoal(LogicalNode node);
}
