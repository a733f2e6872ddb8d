package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LongHashSet;

/**
 * This class handles constraints on LogicalNetLinks. Specifically, this constraint 
 * is used in analysis to ensure that the next link can be used based on whether
 * or not a "prohibited turn" exists from the current link to the next link.
 * 
 */
public class ProhibitedTurnConstraint implements LODNetworkConstraint
{
    
    private static final int USER_DATA_INDEX_PTURN = 2;
    
    // Default user data category
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    
    // These are the categories used by the ProhibitedTurnConstraint
    private static final int[] userDataCategories = 
    {
        USER_DATA_CATEGORY_DEFAULT,
    };

    // This helper class simply remembers the number of links to visit (based
    // the number of outlinks on the node), along with the id of the links
    // that have been visited - the easy way to keep track of which link has
    // been visited
    private static class VisitedLinks
    {
        /**
         * The node is dropped from the cache once this many distinct links have been accepted from
         * it.
         */
        private int numLinksToVisit = 0;
        private LongHashSet visitedLinkSet = new LongHashSet(4);
    }
    
    // Nodes whose out-links have only partially been visited
    private LongHashMap<VisitedLinks> partiallyExpandedNodes = new LongHashMap(16);
    
    public ProhibitedTurnConstraint()
    {
    }
    
    /**
     * This method flushes the cached information about partially expanded nodes.
     * 
     */
    public void reset()
    {
        // Flush any of the nodes we have already seen
        partiallyExpandedNodes.clear();
    }
    
    /**
     * Not all links can be made to all other links. Prohibited turns limit
     * the number of connections of a link to all connecting links. This method 
     * determines if the next link is a valid one using the user data on the current
     * link.
     * 
     * @param currentLink
     * @param nextLink
     * @return true if there is no prohibited turn between currentLink and nextLink
     */
    private boolean isTurnValid(LogicalNetLink currentLink, LogicalNetLink nextLink)
    {
        // Category 0, index 2 of a link holds the IDs of links that may not follow it. For
        // example, {17, 42} with next link 42 gives false, and with next link 5 gives true.
        long[] prohibitedTurnArray = 
            (long[]) currentLink.getCategorizedUserData()
                .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_PTURN);

        // A null or empty list means every turn from this link is allowed.
        if (prohibitedTurnArray == null || prohibitedTurnArray.length == 0)
            return true;

        for (int ptx = 0; ptx < prohibitedTurnArray.length; ptx++)
        {
            if (prohibitedTurnArray[ptx] == nextLink.getId())
                return false;
        }

        return true;
    }

    /**
     * Returns whether the turn from the current link to the next link is allowed.
     * 
     * @param analysisInfo The LODAnalysisInfo object containing the route information
     * @return A boolean indicating whether the route satisfied this contraint
     */
    public boolean isSatisfied(LODAnalysisInfo analysisInfo)
    {
        int localDirection = analysisInfo.getDirection();
        LogicalNetLink fromLink = null;
        LogicalNetLink toLink = null;
        
        // With no current link the search is at its start, so there is no turn to check.
        fromLink = analysisInfo.getCurrentLink();
        toLink = analysisInfo.getNextLink();
        
        //
        // Each LODNetworkConstraint is given a chance to look at the highly condensed
        // information containted in the LODAnalysisInfo object. To correctly handle constraints
        // like prohibited and restricted turns, however, we are going to need to get the
        // LogicalNetLink for the link that we might bring in next...
        //

        if (fromLink == null)
            return true;

        // The prohibited turns are stored on the link entered first in the
        // direction of travel
        boolean linkSatisfies = true;
        
        // Direction 1 is a forward search. Otherwise the search runs backwards, so toLink is the
        // link travelled first, and its list is checked against fromLink.
        if (localDirection == 1)
            linkSatisfies = isTurnValid(fromLink, toLink);
        else
            linkSatisfies = isTurnValid(toLink, fromLink);

        // In using the following caching scheme, we want to try to account for the following case:
        //
        // A __\               /__ D
        //      C ------- F          
        // B __/               \__ E
        //
        // If C -> F is NOT a valid turn, we don't want to consider that view of the node any further
        // When the LogicalNetNode associated with the link C is finally expanded, it must take into
        // account the new cache, which would take into account this new knowledge.
        //
        LogicalNetNode currentNode = analysisInfo.getCurrentNode();
        
        long[] prohibitedTurnArray = null; 

        //
        // If there are no prohibited turns, then make a note of it!
        //
        if (localDirection == 1)
            prohibitedTurnArray =
                (long[]) fromLink.getCategorizedUserData()
                    .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_PTURN);
        else
            prohibitedTurnArray =
                (long[]) toLink.getCategorizedUserData()
                    .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_PTURN);

        // The list tested here comes from the same link isTurnValid read, so the cache tracks the
        // turn that was actually checked.
        boolean hasProhibitedTurns = (prohibitedTurnArray != null && prohibitedTurnArray.length > 0);
        
        if (hasProhibitedTurns == false)
        {
            // Remove the node once we discover that this expansion has no prohibited turns
            partiallyExpandedNodes.remove(currentNode.getId());
        }
        else
        {
            // Nodes without out-links are not tracked
            if (currentNode.getOutLinks(true) == null)
                return linkSatisfies;
            // Otherwise, we have to remember the node until all of its out-links
            // have been visited
            VisitedLinks vLinks = partiallyExpandedNodes.get(currentNode.getId());
            
            if (vLinks == null)
            {
                vLinks = new VisitedLinks();
                partiallyExpandedNodes.put(currentNode.getId(), vLinks);
            }
            
            // Make sure to associate the number of outlinks to relate as the number of valid turns
            // that must be satisfied before the "fromNode" is removed from the cache.
            int numTotalLinks = currentNode.getNumberOfOutLinks();

            // numLinksToVisit only grows, keeping the largest out-link count seen for the node.
            if (numTotalLinks > vLinks.numLinksToVisit)
               vLinks.numLinksToVisit = numTotalLinks;

            // Only allowed links count towards expansion, and repeats are absorbed by the set. For
            // example, a node with 3 out-links, one prohibited from this link, reaches 2 of 3 and
            // stays listed until another expansion accepts the third.
            if (linkSatisfies == true)
                vLinks.visitedLinkSet.add(toLink.getId());
            
            // Now check to see if the fromNode is fully expanded. If so, remove it...
            if (vLinks.visitedLinkSet.size() == vLinks.numLinksToVisit)
                partiallyExpandedNodes.remove(currentNode.getId());
        }
        
        return linkSatisfies;
    }

    public int getNumberOfUserObjects()
    {
        // This constraint needs no user objects; it reads only link user data in the default
        // category.
        return 0;
    }
  
    // Determine if the current node will be partially expanded due to prohibited turns
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
    {
        // True while the node has prohibited turns and fewer accepted out-links than out-links.
        long fromNodeId = analysisInfo.getCurrentNode().getId();
        return partiallyExpandedNodes.containsKey(fromNodeId);
    }
    
    // Determine if the next node will be partially expanded due to prohibited turns
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
    {
        long toNodeId = analysisInfo.getNextNode().getId();
        return partiallyExpandedNodes.containsKey(toNodeId);
    }
    
    public  int[] getUserDataCategories()
    {
        return userDataCategories;
    }
}
