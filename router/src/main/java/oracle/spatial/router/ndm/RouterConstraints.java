package oracle.spatial.router.ndm;

import java.util.Arrays;
import java.util.stream.IntStream;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;

/**
 * Combinations of network constraints.
 */
public class RouterConstraints
{
    /**
     * A constraint satisfied where both are; the first may be null, then the second alone
     * applies. It reads the categories of both, and a node is partially expanded for it when it
     * is for either.
     */
    public static LODNetworkConstraint combineAnd(final LODNetworkConstraint first,
        final LODNetworkConstraint second)
    {
        if (first == null)
            return second;
        return new LODNetworkConstraint()
        {
            public boolean isSatisfied(LODAnalysisInfo info)
            {
                return first.isSatisfied(info) && second.isSatisfied(info);
            }

            public int[] getUserDataCategories()
            {
                int[] a = first.getUserDataCategories();
                int[] b = second.getUserDataCategories();
                if (a == null || b == null)
                    return a == null ? b : a;
                return IntStream.concat(Arrays.stream(a), Arrays.stream(b)).distinct().toArray();
            }

            public void reset()
            {
                first.reset();
                second.reset();
            }

            public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info)
            {
                return first.isCurrentNodePartiallyExpanded(info)
                    || second.isCurrentNodePartiallyExpanded(info);
            }

            public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info)
            {
                return first.isNextNodePartiallyExpanded(info)
                    || second.isNextNodePartiallyExpanded(info);
            }
        };
    }
}
