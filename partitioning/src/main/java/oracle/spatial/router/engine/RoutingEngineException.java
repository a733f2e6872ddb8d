package oracle.spatial.router.engine;

/**
 * A failure of the routing engine, its message an "[REE-nnnn: ...]" text.
 */
public class RoutingEngineException extends RuntimeException
{
    public RoutingEngineException(String message)
    {
        super(message);
    }
}
