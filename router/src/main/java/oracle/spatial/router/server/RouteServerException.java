package oracle.spatial.router.server;

/**
 * A request the route server cannot serve, its message an "[RSE-nnnn: ...]" text.
 */
public class RouteServerException extends Exception
{
  public RouteServerException(String message)
  {
    super(message);
  }
}
