package oracle.spatial.network;

/**
 * Stand-in for the vendor's in-memory node type of its older network API: a type only, as nothing
 * here makes one.
 */
public interface Node
{
}
