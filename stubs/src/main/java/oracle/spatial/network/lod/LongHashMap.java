package oracle.spatial.network.lod;

import java.util.HashMap;

/**
 * Stand-in for the vendor network engine's map keyed by long ids.
 */
public class LongHashMap<V> extends HashMap<Long, V>
{
  public LongHashMap(int capacity)
  {
    super(capacity);
  }
}
