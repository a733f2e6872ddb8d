package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's reader of one user data category: the engine hands
 * it each partition whose nodes and links need that category.
 */
public interface LODUserDataIO
{
  void readUserData(LogicalPartition partition) throws LODNetworkException;
}
