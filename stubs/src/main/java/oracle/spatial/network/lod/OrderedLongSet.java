package oracle.spatial.network.lod;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Stand-in for the vendor network engine's set of ids, in ascending order.
 */
public class OrderedLongSet
{
  private final TreeSet<Long> ids;

  public OrderedLongSet(Collection<Long> ids)
  {
    this.ids = new TreeSet<Long>(ids);
  }

  public Iterator<Long> iterator()
  {
    return ids.iterator();
  }
}
