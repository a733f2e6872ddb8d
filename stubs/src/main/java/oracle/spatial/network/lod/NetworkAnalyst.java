package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Stand-in for the vendor network engine's analyst: least-cost searches (Dijkstra's) over the
 * network its NetworkIO loaded, forward from a start or backward toward a target, each a node or
 * a point part-way along a link. A search takes the active links of its link level and higher and
 * asks its constraint before each link it takes.
 */
public class NetworkAnalyst
{
  private final NetworkIO io;

  NetworkAnalyst(NetworkIO io)
  {
    this.io = io;
  }

  public LogicalSubPath shortestPathDijkstra(PointOnNet source, PointOnNet target,
    int linkLevel, LODNetworkConstraint constraint) throws LODNetworkException
  {
    Search search = new Search(source, true, linkLevel, constraint);
    if (target.isNode())
    {
      search.run(Double.POSITIVE_INFINITY, 1, node -> node.getId() == target.getNodeId());
      return search.settled.contains(target.getNodeId()) ? search.subPath(target.getNodeId())
        : null;
    }
    search.run(Double.POSITIVE_INFINITY, 0, null);
    LogicalLink link = link(target.getLinkId());
    double q = target.getPercentage(), c = link.getCost();
    LogicalSubPath best = null;
    // along the target's link from its start node, or back from its end node
    for (boolean along : new boolean[] { true, false })
    {
      long from = along ? link.getStartNodeId() : link.getEndNodeId();
      if ((!along && !link.isBidirected()) || !search.settled.contains(from)
        || !search.allows(from, link))
        continue;
      double cost = search.costs.get(from) + (along ? q : 1 - q) * c;
      if (best == null || cost < best.getCosts()[0])
        best = search.subPath(from, link, along ? q : 1 - q, cost);
    }
    // from a point on the same link
    if (!source.isNode() && source.getLinkId() == link.getId())
    {
      double p = source.getPercentage();
      boolean along = q >= p;
      if ((along || link.isBidirected())
        && (best == null || Math.abs(q - p) * c < best.getCosts()[0]))
      {
        List<Long> nodes = new ArrayList<Long>();
        nodes.add(along ? link.getStartNodeId() : link.getEndNodeId());
        nodes.add(along ? link.getEndNodeId() : link.getStartNodeId());
        List<LogicalLink> links = new ArrayList<LogicalLink>();
        links.add(link);
        best = new LogicalSubPath(new LogicalPath(links, nodes), along ? p : 1 - p,
          along ? q : 1 - q, Math.abs(q - p) * c);
      }
    }
    return best;
  }

  public LogicalSubPath[] nearestNeighbors(PointOnNet source, int numberOfNeighbors,
    int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(source, true, numberOfNeighbors, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet target, int numberOfNeighbors,
    int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(target, false, numberOfNeighbors, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  public LogicalSubPath[] withinCost(PointOnNet source, double cost,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return neighbors(source, true, 0, 1, cost, constraint, goal);
  }

  public LogicalSubPath[] withinReachingCost(PointOnNet target, double cost,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return neighbors(target, false, 0, 1, cost, constraint, goal);
  }

  /**
   * The paths to (or from) the nearest nodes of the target link level that the goal accepts, the
   * start node aside: at most the number given (0: all), within the cost.
   */
  private LogicalSubPath[] neighbors(PointOnNet point, boolean forward, int number,
    int targetLinkLevel, double maxCost, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    Search search = new Search(point, forward, 1, constraint);
    List<Long> found = search.run(maxCost, number, node -> (!point.isNode()
      || node.getId() != point.getNodeId()) && io.maxLinkLevel(node.getId()) >= targetLinkLevel
      && (goal == null || goal.isGoal(node)));
    LogicalSubPath[] paths = new LogicalSubPath[found.size()];
    for (int i = 0; i < paths.length; i++)
      paths[i] = search.subPath(found.get(i));
    return paths;
  }

  /** The nodes reachable from the node: at most the number given (0: all) the goal accepts. */
  public OrderedLongSet findReachableNodes(int number, long nodeId, int linkLevel,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return reached(number, nodeId, true, linkLevel, constraint, goal);
  }

  /** The nodes that reach the node: at most the number given (0: all) the goal accepts. */
  public OrderedLongSet findReachingNodes(int number, long nodeId, int linkLevel,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return reached(number, nodeId, false, linkLevel, constraint, goal);
  }

  private OrderedLongSet reached(int number, long nodeId, boolean forward, int linkLevel,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    Search search = new Search(new PointOnNet(nodeId), forward, linkLevel, constraint);
    return new OrderedLongSet(search.run(Double.POSITIVE_INFINITY, number,
      node -> node.getId() != nodeId && (goal == null || goal.isGoal(node))));
  }

  public boolean isReachable(long sourceNodeId, long targetNodeId, int linkLevel,
    LODNetworkConstraint constraint) throws LODNetworkException
  {
    Search search = new Search(new PointOnNet(sourceNodeId), true, linkLevel, constraint);
    return !search.run(Double.POSITIVE_INFINITY, 1, node -> node.getId() == targetNodeId)
      .isEmpty();
  }

  /**
   * The node sets the links of the level and higher connect, whatever their direction; the nodes
   * on no such link are left out above level 1.
   */
  public OrderedLongSet[] findConnectedComponents(int linkLevel)
  {
    Map<Long, Long> root = new HashMap<Long, Long>();
    for (LogicalNode node : io.nodes())
      if (linkLevel <= 1 || io.maxLinkLevel(node.getId()) >= linkLevel)
        root.put(node.getId(), node.getId());
    for (LogicalLink link : io.links())
      if (link.isActive() && link.getLevel() >= linkLevel)
        root.put(find(root, link.getStartNodeId()), find(root, link.getEndNodeId()));
    Map<Long, List<Long>> components = new HashMap<Long, List<Long>>();
    for (Long id : root.keySet())
      components.computeIfAbsent(find(root, id), k -> new ArrayList<Long>()).add(id);
    List<OrderedLongSet> sets = new ArrayList<OrderedLongSet>();
    for (List<Long> ids : components.values())
      sets.add(new OrderedLongSet(ids));
    return sets.toArray(new OrderedLongSet[0]);
  }

  /**
   * The simple paths from the start node to the goal node of at most the depth in links and the
   * cost given, the cheapest first, at most the number given.
   */
  public LogicalPath[] allPaths(long startNodeId, long goalNodeId, int depthLimit,
    double costLimit, int numberOfSolutions)
  {
    List<LogicalPath> found = new ArrayList<LogicalPath>();
    List<Long> nodes = new ArrayList<Long>();
    nodes.add(startNodeId);
    allPaths(goalNodeId, depthLimit, costLimit, 0, new ArrayList<LogicalLink>(), nodes, found);
    found.sort((a, b) -> Double.compare(a.getCosts()[0], b.getCosts()[0]));
    return found.subList(0, Math.min(numberOfSolutions, found.size()))
      .toArray(new LogicalPath[0]);
  }

  private void allPaths(long goal, int depthLimit, double costLimit, double cost,
    List<LogicalLink> links, List<Long> nodes, List<LogicalPath> found)
  {
    long at = nodes.get(nodes.size() - 1);
    if (at == goal && !links.isEmpty())
    {
      found.add(new LogicalPath(links, nodes));
      return;
    }
    if (links.size() == depthLimit)
      return;
    for (LogicalLink link : io.links(at, true))
    {
      long next = at == link.getStartNodeId() ? link.getEndNodeId() : link.getStartNodeId();
      LogicalNode node = io.node(next);
      if (!link.isActive() || node == null || !node.isActive() || nodes.contains(next)
        || cost + link.getCost() > costLimit)
        continue;
      links.add(link);
      nodes.add(next);
      allPaths(goal, depthLimit, costLimit, cost + link.getCost(), links, nodes, found);
      links.remove(links.size() - 1);
      nodes.remove(nodes.size() - 1);
    }
  }

  /** Degree types: the links entering a node, those leaving it, or all its links. */
  public static final int IN_DEGREE = 0;
  public static final int OUT_DEGREE = 1;
  public static final int TOTAL_DEGREE = 2;

  private int degree(long node, int degreeType)
  {
    if (degreeType != TOTAL_DEGREE)
      return io.links(node, degreeType == OUT_DEGREE).size();
    Set<LogicalLink> links = new HashSet<LogicalLink>(io.links(node, true));
    links.addAll(io.links(node, false));
    return links.size();
  }

  /** The nodes whose degree of the type given lies within the bounds. */
  public OrderedLongSet findNodesWithinDegreeBounds(int degreeType, int minDegree,
    int maxDegree)
  {
    List<Long> ids = new ArrayList<Long>();
    for (LogicalNode node : io.nodes())
    {
      int degree = degree(node.getId(), degreeType);
      if (degree >= minDegree && degree <= maxDegree)
        ids.add(node.getId());
    }
    return new OrderedLongSet(ids);
  }

  /** The largest number of links of a node. */
  public int findMaxNodeDegree()
  {
    int max = 0;
    for (LogicalNode node : io.nodes())
      max = Math.max(max, degree(node.getId(), TOTAL_DEGREE));
    return max;
  }

  /** The smallest number of links of a node. */
  public int findMinNodeDegree()
  {
    int min = Integer.MAX_VALUE;
    for (LogicalNode node : io.nodes())
      min = Math.min(min, degree(node.getId(), TOTAL_DEGREE));
    return min;
  }

  /**
   * The minimum spanning tree (a forest when the network has several components) of the active
   * links, whatever their direction (Kruskal's): its links in the order taken and all its nodes.
   */
  public LogicalPath findMinSpanningTree()
  {
    Map<Long, Long> root = new HashMap<Long, Long>();
    for (LogicalNode node : io.nodes())
      root.put(node.getId(), node.getId());
    List<LogicalLink> links = new ArrayList<LogicalLink>();
    for (LogicalLink link : io.links())
      if (link.isActive())
        links.add(link);
    links.sort((a, b) -> a.getCost() != b.getCost() ? Double.compare(a.getCost(), b.getCost())
      : Long.compare(a.getId(), b.getId()));
    List<LogicalLink> tree = new ArrayList<LogicalLink>();
    for (LogicalLink link : links)
    {
      long a = find(root, link.getStartNodeId()), b = find(root, link.getEndNodeId());
      if (a != b)
      {
        root.put(a, b);
        tree.add(link);
      }
    }
    return new LogicalPath(tree, new ArrayList<Long>(new java.util.TreeSet<Long>(root.keySet())));
  }

  private static long find(Map<Long, Long> root, long id)
  {
    long r = id;
    while (root.get(r) != r)
      r = root.get(r);
    return r;
  }

  private LogicalLink link(long id) throws LODNetworkException
  {
    LogicalLink link = io.link(id);
    if (link == null)
      throw new LODNetworkException("No link " + id);
    return link;
  }

  private interface Goal
  {
    boolean accepts(LogicalNode node) throws LODNetworkException;
  }

  /**
   * One search from its start: per node reached, the least cost, the link toward the start, and
   * the node at that link's other end (none where the link holds the start point).
   */
  private class Search
  {
    private final PointOnNet start;
    private final boolean forward;
    private final int linkLevel;
    private final LODNetworkConstraint constraint;
    private final LODAnalysisInfo info = new LODAnalysisInfo();
    final Map<Long, Double> costs = new HashMap<Long, Double>();
    private final Map<Long, LogicalLink> links = new HashMap<Long, LogicalLink>();
    private final Map<Long, Long> previous = new HashMap<Long, Long>();
    final Set<Long> settled = new HashSet<Long>();
    private final PriorityQueue<Object[]> queue =
      new PriorityQueue<Object[]>((a, b) -> Double.compare((Double) a[0], (Double) b[0]));

    Search(PointOnNet start, boolean forward, int linkLevel, LODNetworkConstraint constraint)
      throws LODNetworkException
    {
      this.start = start;
      this.forward = forward;
      this.linkLevel = linkLevel;
      this.constraint = constraint;
      info.direction = forward ? 1 : 2;
      if (constraint != null)
        constraint.reset();
      if (start.isNode())
      {
        if (io.node(start.getNodeId()) == null)
          throw new LODNetworkException("No node " + start.getNodeId());
        reach(start.getNodeId(), 0, null, null);
        return;
      }
      // the point leaves toward the link's end node (and its start node when bidirected);
      // backward, the start node (and the end node) lead to it
      LogicalLink link = link(start.getLinkId());
      double p = start.getPercentage();
      long ahead = forward ? link.getEndNodeId() : link.getStartNodeId();
      long behind = forward ? link.getStartNodeId() : link.getEndNodeId();
      if (allows(null, null, link, ahead))
        reach(ahead, (forward ? 1 - p : p) * link.getCost(), link, null);
      if (link.isBidirected() && allows(null, null, link, behind))
        reach(behind, (forward ? p : 1 - p) * link.getCost(), link, null);
    }

    private void reach(long node, double cost, LogicalLink link, Long from)
    {
      if (settled.contains(node) || cost >= costs.getOrDefault(node, Double.POSITIVE_INFINITY))
        return;
      costs.put(node, cost);
      links.put(node, link);
      previous.put(node, from);
      queue.add(new Object[] { cost, node });
    }

    /** Whether the constraint lets the search take the link from the node reached. */
    boolean allows(long node, LogicalLink next)
    {
      long other = node == next.getStartNodeId() ? next.getEndNodeId() : next.getStartNodeId();
      return allows(links.get(node), io.node(node), next, other);
    }

    private boolean allows(LogicalLink current, LogicalNode node, LogicalLink next, long other)
    {
      if (constraint == null)
        return true;
      info.currentLink = current;
      info.currentNode = node;
      info.nextLink = next;
      info.nextNode = io.node(other);
      return constraint.isSatisfied(info);
    }

    /**
     * Settles nodes in cost order up to the cost given, until the number given (0: all) that
     * the goal accepts are settled; returns those, in cost order.
     */
    List<Long> run(double maxCost, int number, Goal goal) throws LODNetworkException
    {
      List<Long> found = new ArrayList<Long>();
      while (!queue.isEmpty())
      {
        Object[] next = queue.poll();
        long id = (Long) next[1];
        double cost = (Double) next[0];
        if (settled.contains(id))
          continue;
        if (cost > maxCost)
          break;
        settled.add(id);
        LogicalNode node = io.node(id);
        if (goal != null && goal.accepts(node))
        {
          found.add(id);
          if (found.size() == number)
            break;
        }
        for (LogicalLink link : io.links(id, forward))
        {
          long other = id == link.getStartNodeId() ? link.getEndNodeId() : link.getStartNodeId();
          LogicalNode otherNode = io.node(other);
          if (link.isActive() && link.getLevel() >= linkLevel && otherNode != null
            && otherNode.isActive() && allows(links.get(id), node, link, other))
            reach(other, cost + link.getCost(), link, id);
        }
      }
      return found;
    }

    /** The path between the start and the node settled. */
    LogicalSubPath subPath(long node)
    {
      return subPath(node, null, 1, costs.get(node));
    }

    /**
     * The path between the start and the node settled, forward continued along the link given
     * to the fraction of it given.
     */
    LogicalSubPath subPath(long node, LogicalLink last, double fraction, double cost)
    {
      LinkedList<LogicalLink> path = new LinkedList<LogicalLink>();
      LinkedList<Long> nodes = new LinkedList<Long>();
      nodes.add(node);
      for (long at = node; links.get(at) != null; )
      {
        LogicalLink link = links.get(at);
        Long from = previous.get(at);
        long other = from != null ? from
          : at == link.getStartNodeId() ? link.getEndNodeId() : link.getStartNodeId();
        if (forward)
        {
          path.addFirst(link);
          nodes.addFirst(other);
        } else
        {
          path.addLast(link);
          nodes.addLast(other);
        }
        if (from == null)
          break;
        at = from;
      }
      if (last != null)
      {
        path.addLast(last);
        nodes.addLast(node == last.getStartNodeId() ? last.getEndNodeId() : last.getStartNodeId());
      }
      double begin = 0, end = path.isEmpty() ? 0 : fraction;
      if (!start.isNode())
      {
        // the start point's link is first forward, last backward
        double p = start.getPercentage();
        if (forward)
          begin = nodes.getFirst() == path.getFirst().getStartNodeId() ? p : 1 - p;
        else
          end = nodes.getLast() == path.getLast().getEndNodeId() ? p : 1 - p;
      }
      return new LogicalSubPath(new LogicalPath(path, nodes), begin, end, cost);
    }
  }
}
