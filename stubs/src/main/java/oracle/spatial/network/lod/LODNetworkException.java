package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's error.
 */
public class LODNetworkException extends Exception
{
  public LODNetworkException(String message)
  {
    super(message);
  }

  public LODNetworkException(Throwable cause)
  {
    super(cause);
  }
}
