package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's link level selector of a hierarchical search: reset
 * with the sources and destinations, then asked before each link the search may take which
 * link level to expand (1 the local level; a link below it is not taken, nor any link when the
 * level is unknown, below 1).
 */
public interface LinkLevelSelector
{
  void reset(HeavyPointOnNet[][] points) throws LODNetworkException;

  int getLinkLevelToExpand(LODAnalysisInfo info);

  int[] getUserDataCategories();
}
