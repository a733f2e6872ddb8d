package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's search constraint: a search resets it, then asks it
 * before it takes each next link.
 */
public interface LODNetworkConstraint
{
  boolean isSatisfied(LODAnalysisInfo info);

  /** The user data categories the constraint reads, or null. */
  int[] getUserDataCategories();

  void reset();
}
