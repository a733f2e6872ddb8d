package oracle.spatial.router.ndm;

import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkLevelSelector;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.router.engine.MBR;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.util.Logger;

/**
 * This link level selector chooses the link level to expand based on
 * areas (MBRs) around the source and the destination.
 */
public class MBRLinkLevelSelector implements LinkLevelSelector
{
    static Logger log = Logger.getLogger("oracle.spatial.router.ndm.MBRLinkLevelSelector");

    private static final int NUM_HWY_NODES_TO_CONSIDER = 4;

    private static final int UNKNOWN_LINK_LEVEL      = -1;
    private static final int LOCAL_LINK_LEVEL        = 1;
    private static final int HIGHWAY_LINK_LEVEL      = 2;

    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    private static final int USER_DATA_INDEX_X          = 0;
    private static final int USER_DATA_INDEX_Y          = 1;

    // Expose the user data categories and indices we use
    private static final int[] userDataCategories =
    {
        USER_DATA_CATEGORY_DEFAULT
    };

    /** The areas */
    private MBR destinationAreaMBR;
    private MBR sourceAreaMBR;

    /** A private reference to the analyst */
    private NetworkAnalyst analyst;

    /** Used to compute network distance to guess the correct link level */
    private GeodeticCostFunction distanceFunc;

    /** A private reference to the source nodes */
    private HeavyPointOnNet[] sourceLocus;

    /** A private reference to the destination nodes */
    private HeavyPointOnNet[] destinationLocus;

    /** Distance up to which the destination MBR is extended to cover the source MBR */
    private float expandMBRThreshold = Float.NaN;
    
    /** The user-provided constraint */
    private LODNetworkConstraint userConstraint = null;
    
    /**
     * This is the constructor
     * @param expandMBRThreshold floating value indicating the expanding of area
     * @param analyst A handle to the NetworkAnalyst to explore the network
     * @param constraint Any additional user-level constraints to apply
     * @throws LODNetworkException
     */
    public MBRLinkLevelSelector(float expandMBRThreshold, NetworkAnalyst analyst, LODNetworkConstraint constraint)
        throws LODNetworkException
    {
        distanceFunc = new GeodeticCostFunction();
        this.analyst = analyst;
        this.expandMBRThreshold = expandMBRThreshold;
        analyst.getNetworkExplorer();
        this.userConstraint = constraint;
    }

    /**
     * Given an array of LogicalSubPaths, compute the MBR that bounds the nodes of
     * those paths. The resulting MBR is zoomed by a factor of 1.85.
     */
    private static MBR computeAreaMBR(NetworkExplorer explorer, LogicalSubPath[] paths)
        throws LODNetworkException
    {
        // The bounds start at opposite infinities so that the first node sets all four. If no path
        // has a node, they are still infinite when the MBR is built.
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        try
        {
            for (int i = 0; i < paths.length; i++)
            {
                LogicalSubPath path = paths[i];
                long[] nodeID = path.getReferencePath().getNodeIds();
    
                for(int j = 0; j < nodeID.length; j++)
                {
                    LogicalNode n = explorer.getNode(nodeID[j], userDataCategories);
        
                    // Node user data category 0 must hold X at index 0 and Y at index 1 as Double
                    // values; missing data or any other type throws here and fails the reset.
                    float tempX = ((Double) n.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
                    float tempY = ((Double) n.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
    
                    if (tempX < minX)
                        minX = tempX;
                    if (tempX > maxX)
                        maxX = tempX;
                    if (tempY < minY)
                        minY = tempY;
                    if (tempY > maxY)
                        maxY = tempY;
                }
            }
        }
        catch (Exception e)
        {
            log.error(e);
            e.printStackTrace();
            throw new LODNetworkException(e);
        }
        
        MBR returnMBR = new MBR(minX, maxX, minY, maxY);
        // The 1.85 zoom is applied once, after every node has been included, so it acts on the
        // complete box.
        returnMBR.zoom(1.85f);

        return returnMBR;
    }

    public void reset(HeavyPointOnNet[][] loci)
        throws LODNetworkException
    {
        // loci must hold at least two arrays. Index 0 is the source locus and index 1 the
        // destination locus; any further entries are ignored.
        reset(loci[0], loci[1]);
    }
    
    /**
     * This method allows the given LinkLevelSelector to be reused. By calling
     * reset(), this recomputes the source and destination areas used to
     * dynamically change the link levels.
     * 
     * @param sourceLocus An array representing the source points
     * @param destinationLocus An array representing the destination points
     *
     * @throws LODNetworkException
     */
    private void reset(HeavyPointOnNet[] sourceLocus, HeavyPointOnNet[] destinationLocus)
        throws LODNetworkException
    {
        // Make a quick note of the source and destination nodes
        this.sourceLocus = sourceLocus;
        this.destinationLocus = destinationLocus;

        //
        // Determine the source highway nodes
        //
        int numNodesRequired = sourceLocus.length * NUM_HWY_NODES_TO_CONSIDER;
        LogicalSubPath[] connectPathArray;
        // A new ProhibitedTurnConstraint and a new filter are built for each search, so their
        // caches and marked-node sets start empty and are not shared between the source and
        // destination searches.
        connectPathArray = analyst.nearestNeighbors(
            sourceLocus,
            numNodesRequired,
            1, 
            1,
            RouterConstraints.combineAnd(userConstraint, new ProhibitedTurnConstraint()),
            new reachableNodeFilter(analyst));

        // Four highway nodes are required per point. For example, 2 source points need 8
        // connecting paths, and fewer results end the reset with REE-0124.
        if (connectPathArray.length < numNodesRequired)
            throw new RoutingEngineException("[REE-0124: Route not found between source node and highway network]");

        //
        // Determine the destination highway nodes
        //
        numNodesRequired = destinationLocus.length * NUM_HWY_NODES_TO_CONSIDER;
        LogicalSubPath[] reachingPathArray;
        reachingPathArray = analyst.nearestReachingNeighbors(
            destinationLocus,
            numNodesRequired,
            1, 
            1,
            RouterConstraints.combineAnd(userConstraint, new ProhibitedTurnConstraint()),
            new reachingNodeFilter(analyst));

        // The same rule applies on the reaching side. For example, 1 destination point needs 4
        // paths, otherwise REE-0125 is thrown.
        if (reachingPathArray.length < numNodesRequired)
            throw new RoutingEngineException("[REE-0125: Route not found between destination node and highway network]");

        //
        // Compute the area MBR's encompassing the source and highway nodes
        //
        NetworkExplorer explorer = analyst.getNetworkExplorer();

        // Each area bounds every node on the found paths, so it spans from the locus out to its
        // nearby highway nodes.
        sourceAreaMBR = computeAreaMBR(explorer, connectPathArray);
        destinationAreaMBR = computeAreaMBR(explorer, reachingPathArray);

        //
        // Now, determine if the source and destination are close to the other
        // using a very simple cost-function computation
        //
        LogicalNode sourceNode = null;
        LogicalNode destinationNode = null;
        
        if (sourceLocus[0].isNode())
            sourceNode = explorer.getNode(sourceLocus[0].getNodeId(),userDataCategories);
        else
        {
            LogicalLink link = explorer.getLink(sourceLocus[0].getLinkId(),userDataCategories);
            // A source on a link leaves through the link's end node, so that node stands for the
            // source in the distance estimate.
            sourceNode = explorer.getNode(link.getEndNodeId(),userDataCategories);
        }
        
        if (destinationLocus[0].isNode())
            destinationNode = explorer.getNode(
                destinationLocus[0].getNodeId(),
                userDataCategories);
        else
        {
            LogicalLink link = explorer.getLink(destinationLocus[0].getLinkId(),userDataCategories);
            // A destination on a link is entered through its start node, so that node stands for
            // the destination.
            destinationNode = explorer.getNode(link.getStartNodeId(),userDataCategories);
        }

        // Only the first point of each locus decides closeness. If expandMBRThreshold is NaN the
        // comparison is always false, and the destination area is never extended.
        if (distanceFunc.getHeuristicCost(sourceNode, destinationNode)
            <= expandMBRThreshold)
        {
            // Now, must intelligently expand the destination MBR so that it
            // envelopes both the source MBR and the destination MBR
            destinationAreaMBR.extend(sourceAreaMBR.getMinX(), sourceAreaMBR.getMinY());
            destinationAreaMBR.extend(sourceAreaMBR.getMaxX(), sourceAreaMBR.getMaxY());
        }

        log.debug("Source MBR: " + sourceAreaMBR.toString());
        log.debug("Destination MBR: " + destinationAreaMBR.toString());
    }

    /**
     * This method returns the link level that should be expanded based on the
     * information obtained from the given argument.
     */
    public int getLinkLevelToExpand(LODAnalysisInfo analysisInfo)
    {
        // reset must have run first, because the two area MBRs read below are assigned only there.
        LogicalLink currentLink = analysisInfo.getCurrentLink();
        LogicalNode nextNode = analysisInfo.getNextNode();
        // This default is kept for a next node outside both areas whose maximum link level is the
        // highway level.
        int returnValue = HIGHWAY_LINK_LEVEL;

        if (currentLink == null
            || nextNode == null)
        {
            // if we are at the source node, then we should always use the lowest level
            return LOCAL_LINK_LEVEL;
        }

        // Try to determine the level to expand based on the contents of the area MBRs
        Double nextNodeX = (Double) nextNode.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X);
        Double nextNodeY = (Double) nextNode.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y);

        // Order matters: the destination area is tested before the source area, so a node inside
        // both always gets the local level whatever its link levels.
        if (destinationAreaMBR.containsPoint(
                nextNodeX.floatValue(),
                nextNodeY.floatValue()))
        {
            // This implies that we are within the local destination area,
            // so we only want to expand at the lowest link level
            returnValue = LOCAL_LINK_LEVEL;
        
        }
        else if (sourceAreaMBR.containsPoint(
                nextNodeX.floatValue(),
                nextNodeY.floatValue()))
        {
            // Within the source area, stay at the local level as long as any of
            // the nodes or links involved is a local one
            if (nextNode.getMaxLinkLevel() == LOCAL_LINK_LEVEL
                || analysisInfo.getNextLink().getLevel() == LOCAL_LINK_LEVEL
                || currentLink.getLevel() == LOCAL_LINK_LEVEL
                || analysisInfo.getCurrentNode().getMaxLinkLevel() == LOCAL_LINK_LEVEL)
            {
                returnValue = LOCAL_LINK_LEVEL;
            }
            else
                returnValue = HIGHWAY_LINK_LEVEL;
        }
        else if (nextNode.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
            // Outside both areas only highway nodes have a known level
            returnValue = UNKNOWN_LINK_LEVEL;
        
        return returnValue;
    }

    /**
     * Indicates that this LinkLevelSelector will need the LODAnalysisInfo object
     * for additional information.
     */
    public boolean requiresAnalysisInfo()
    {
        // getLinkLevelToExpand reads the current and next links and nodes from the
        // LODAnalysisInfo, so that object must be supplied.
        return true;
    }

    public int[] getUserDataCategories()
    {
        // The same static array is returned to every caller and instance, so changing its contents
        // changes the categories for all of them.
        return userDataCategories;
    }
    
    /**
     * Goal test for the inner searches: a node qualifies only when its maximum link level is the
     * highway level.
     */
    private static class highwayNodeFilter
        implements LODGoalNode
    {
        public boolean isGoal(LogicalNetNode node)
        {
            if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
                return true;
            return false;
        }

        public int[] getUserDataCategories()
        {
            return null;
        }
    }
    
    /**
     * Accepts highway nodes for the source search while spreading them out. Each accepted node
     * marks the highway nodes findReachableNodes finds from it, and marked nodes are rejected
     * later.
     */
    private static class reachableNodeFilter
        implements LODGoalNode
    {
        NetworkAnalyst analyst;
        OrderedLongSet nearestNodes = null;
        highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();
        HashSet reachableNodes = new HashSet(128);
        ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();
        
        public reachableNodeFilter(NetworkAnalyst analyst)
        {
            this.analyst = analyst;
        }
        
        public boolean isGoal(LogicalNetNode node)
        {
            if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
            {
                Long nodeId = new Long(node.getId());
                // A node already accepted or marked is rejected, so a highway node is a goal at
                // most once per filter instance.
                if (reachableNodes.contains(nodeId) == true)
                    return false;
                else
                    reachableNodes.add(nodeId);
                
                try
                {
                    nearestNodes = analyst.findReachableNodes(
                        1,
                        nodeId, 
                        1,
                        searchConstraint,
                        highwayNodeFilter);
                }
                catch (Exception e)
                {
                    log.error(e);
                    e.printStackTrace();
                    throw new RoutingEngineException("[REE-0124: Route not found between source node and highway network]");
                }
                            
                // For all the nodes that we got, push it into our Set of nodes
                // that are to be avoided
                Iterator iter = nearestNodes.iterator();
                
                while(iter.hasNext())
                    reachableNodes.add(iter.next());
                
                return true;
            }
            return false;
        }

        public int[] getUserDataCategories()
        {
            return null;
        }
    }
    
    /**
     * Mirror of reachableNodeFilter for the destination side. It uses findReachingNodes, so the
     * marked nodes are those leading into an accepted node.
     */
    private static class reachingNodeFilter
        implements LODGoalNode
    {
        NetworkAnalyst analyst;
        OrderedLongSet nearestNodes = null;
        highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();
        HashSet reachingNodes = new HashSet(128);
        ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();

        public reachingNodeFilter(NetworkAnalyst analyst)
        {
            this.analyst = analyst;
        }

        public boolean isGoal(LogicalNetNode node)
        {
            if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
            {
                Long nodeId = new Long(node.getId());
                if (reachingNodes.contains(nodeId) == true)
                    return false;
                else
                    reachingNodes.add(nodeId);

                try
                {
                    nearestNodes = analyst.findReachingNodes(
                        1,
                        nodeId,
                        1,
                        searchConstraint,
                        highwayNodeFilter);
                }
                catch (Exception e)
                {
                    log.error(e);
                    e.printStackTrace();
                    throw new RoutingEngineException("[REE-0125: Route not found between destination node and highway network]");
                }

                // For all the nodes that we got, push it into our Set of nodes
                // that are to be avoided
                Iterator iter = nearestNodes.iterator();

                while(iter.hasNext())
                    reachingNodes.add(iter.next());

                return true;
            }
            return false;
        }

        public int[] getUserDataCategories()
        {
            return null;
        }
    }
}
