package oracle.spatial.network.lod;

import java.util.HashSet;

/**
 * Stand-in for the vendor network engine's set of long ids.
 */
public class LongHashSet extends HashSet<Long>
{
  public LongHashSet(int capacity)
  {
    super(capacity);
  }
}
