package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's goal filter: which nodes a search may answer, and the
 * user data categories it reads (or null).
 */
public interface LODGoalNode
{
  boolean isGoal(LogicalNetNode node);

  int[] getUserDataCategories();
}
