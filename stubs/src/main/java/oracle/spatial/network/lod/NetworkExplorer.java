package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's explorer: nodes and links of a loaded network with
 * the user data categories asked for read.
 */
public class NetworkExplorer
{
  private final NetworkIO io;

  NetworkExplorer(NetworkIO io)
  {
    this.io = io;
  }

  public LogicalNode getNode(long nodeId, int[] userDataCategories) throws LODNetworkException
  {
    io.readUserData(userDataCategories);
    return io.node(nodeId);
  }

  public LogicalLink getLink(long linkId, int[] userDataCategories) throws LODNetworkException
  {
    io.readUserData(userDataCategories);
    return io.link(linkId);
  }
}
