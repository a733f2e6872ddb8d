package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LongHashMap;

/**
 * Keeps a search near its start: a link is taken only from a node reached over fewer than
 * MAX_DEPTH links.
 */
public class ReachableNodeDepthConstraint implements LODNetworkConstraint
{
    private static final int MAX_DEPTH = 3;

    // The fewest links over which each node was reached
    private LongHashMap<Integer> depths = new LongHashMap<Integer>(16);

    public boolean isSatisfied(LODAnalysisInfo info)
    {
        int depth = info.getCurrentLink() == null ? 0
            : depths.getOrDefault(info.getCurrentNode().getId(), MAX_DEPTH);
        if (depth >= MAX_DEPTH)
            return false;
        long next = info.getNextNode().getId();
        if (depths.getOrDefault(next, MAX_DEPTH) > depth + 1)
            depths.put(next, depth + 1);
        return true;
    }

    public int[] getUserDataCategories()
    {
        return null;
    }

    public void reset()
    {
        depths.clear();
    }
}
