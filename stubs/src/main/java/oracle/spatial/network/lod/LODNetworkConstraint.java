package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's search constraint: a search resets it, reads the user
 * data categories it names, then asks it before it takes each next link. A node reached again
 * after it was expanded is expanded once more for the link that reached it when the constraint
 * reports it partially expanded (not all of its links taken).
 */
public interface LODNetworkConstraint
{
  boolean isSatisfied(LODAnalysisInfo info);

  /** The user data categories the constraint reads, or null. */
  int[] getUserDataCategories();

  void reset();

  default boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info)
  {
    return false;
  }

  default boolean isNextNodePartiallyExpanded(LODAnalysisInfo info)
  {
    return false;
  }
}
