package oracle.spatial.network;

/**
 * Stand-in for the vendor's in-memory link type of its older network API: a type only, as nothing
 * here makes one.
 */
public interface Link
{
}
