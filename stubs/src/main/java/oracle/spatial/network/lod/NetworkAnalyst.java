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
 * asks its constraint before each link it takes; a hierarchical one asks its link level selector
 * too. The user data categories of the constraint, selector and goal are read before it starts.
 */
public class NetworkAnalyst
{
  private final NetworkIO io;

  NetworkAnalyst(NetworkIO io)
  {
    this.io = io;
  }

  public NetworkExplorer getNetworkExplorer()
  {
    return new NetworkExplorer(io);
  }

  public LogicalSubPath shortestPathDijkstra(PointOnNet source, PointOnNet target,
    int linkLevel, LODNetworkConstraint constraint) throws LODNetworkException
  {
    return shortestPath(source, target, linkLevel, constraint, null);
  }

  /**
   * The least-cost path of a hierarchical search: the selector, reset with the source and the
   * target, names the link level to expand before each link.
   */
  public LogicalSubPath shortestPathDijkstra(PointOnNet source, PointOnNet target,
    LODNetworkConstraint constraint, LinkLevelSelector selector) throws LODNetworkException
  {
    selector.reset(new HeavyPointOnNet[][] { { new HeavyPointOnNet(source) },
      { new HeavyPointOnNet(target) } });
    return shortestPath(source, target, 1, constraint, selector);
  }

  private LogicalSubPath shortestPath(PointOnNet source, PointOnNet target, int linkLevel,
    LODNetworkConstraint constraint, LinkLevelSelector selector) throws LODNetworkException
  {
    Search search = new Search(new PointOnNet[] { source }, true, linkLevel, constraint,
      selector);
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
    // along the target's link from its start node, or back from its end node, by any arrival
    // the constraint lets into it
    for (boolean along : new boolean[] { true, false })
      for (Label arrival : search.arrivals.getOrDefault(along ? link.getStartNodeId()
        : link.getEndNodeId(), new ArrayList<Label>()))
      {
        double cost = arrival.cost + (along ? q : 1 - q) * c;
        if ((along || link.isBidirected()) && (best == null || cost < best.getCosts()[0])
          && search.allows(arrival, link))
          best = search.subPath(arrival, link, along ? q : 1 - q, cost);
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
    return neighbors(new PointOnNet[] { source }, true, numberOfNeighbors, 1, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet target, int numberOfNeighbors,
    int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(new PointOnNet[] { target }, false, numberOfNeighbors, 1, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  /** The nearest neighbours of any of the sources, searching links of the level and higher. */
  public LogicalSubPath[] nearestNeighbors(PointOnNet[] sources, int numberOfNeighbors,
    int linkLevel, int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(sources, true, numberOfNeighbors, linkLevel, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  /** The nearest nodes reaching any of the targets, searching links of the level and higher. */
  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet[] targets, int numberOfNeighbors,
    int linkLevel, int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException
  {
    return neighbors(targets, false, numberOfNeighbors, linkLevel, targetLinkLevel,
      Double.POSITIVE_INFINITY, constraint, goal);
  }

  public LogicalSubPath[] withinCost(PointOnNet source, double cost,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return neighbors(new PointOnNet[] { source }, true, 0, 1, 1, cost, constraint, goal);
  }

  public LogicalSubPath[] withinReachingCost(PointOnNet target, double cost,
    LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException
  {
    return neighbors(new PointOnNet[] { target }, false, 0, 1, 1, cost, constraint, goal);
  }

  /**
   * The paths to (or from) the nearest nodes of the target link level that the goal accepts, the
   * start nodes aside: at most the number given (0: all), within the cost.
   */
  private LogicalSubPath[] neighbors(PointOnNet[] points, boolean forward, int number,
    int linkLevel, int targetLinkLevel, double maxCost, LODNetworkConstraint constraint,
    LODGoalNode goal) throws LODNetworkException
  {
    Set<Long> starts = new HashSet<Long>();
    for (PointOnNet point : points)
      if (point.isNode())
        starts.add(point.getNodeId());
    if (goal != null)
      io.readUserData(goal.getUserDataCategories());
    Search search = new Search(points, forward, linkLevel, constraint, null);
    List<Long> found = search.run(maxCost, number, node -> !starts.contains(node.getId())
      && node.getMaxLinkLevel() >= targetLinkLevel
      && (goal == null || goal.isGoal((LogicalNetNode) node)));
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
    if (goal != null)
      io.readUserData(goal.getUserDataCategories());
    Search search = new Search(new PointOnNet[] { new PointOnNet(nodeId) }, forward, linkLevel,
      constraint, null);
    return new OrderedLongSet(search.run(Double.POSITIVE_INFINITY, number,
      node -> node.getId() != nodeId && (goal == null || goal.isGoal((LogicalNetNode) node))));
  }

  public boolean isReachable(long sourceNodeId, long targetNodeId, int linkLevel,
    LODNetworkConstraint constraint) throws LODNetworkException
  {
    Search search = new Search(new PointOnNet[] { new PointOnNet(sourceNodeId) }, true,
      linkLevel, constraint, null);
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
      if (linkLevel <= 1 || node.getMaxLinkLevel() >= linkLevel)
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
      long next = otherEnd(link, at);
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

  /** Degree types: 0 the links entering a node, 1 those leaving it, 2 all its links. */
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

  /** The node at the other end of the link from the node given. */
  static long otherEnd(LogicalLink link, long node)
  {
    return node == link.getStartNodeId() ? link.getEndNodeId() : link.getStartNodeId();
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
   * A node reached: its cost, the link that reached it and the node reached before (none at a
   * start node, or where the link holds the start point given).
   */
  private static class Label
  {
    final long node;
    final double cost;
    final LogicalLink link;
    final Label from;
    final PointOnNet start;
    final long sequence;

    Label(long node, double cost, LogicalLink link, Label from, PointOnNet start, long sequence)
    {
      this.node = node;
      this.cost = cost;
      this.link = link;
      this.from = from;
      this.start = start;
      this.sequence = sequence;
    }
  }

  /**
   * One search from its starts: per node reached, the label it was settled with (of equal costs,
   * the lower node id first, then the node reached first). A node the constraint reports
   * partially expanded is expanded again for each other link that reaches it.
   */
  private class Search
  {
    private final boolean forward;
    private final int linkLevel;
    private final LODNetworkConstraint constraint;
    private final LinkLevelSelector selector;
    private final LODAnalysisInfo info = new LODAnalysisInfo();
    final Map<Long, Label> labels = new HashMap<Long, Label>();
    final Set<Long> settled = new HashSet<Long>();
    /** Per node, each label it was expanded with, in cost order. */
    final Map<Long, List<Label>> arrivals = new HashMap<Long, List<Label>>();
    private final Set<String> expanded = new HashSet<String>();
    private long sequence;
    private final PriorityQueue<Label> queue = new PriorityQueue<Label>((a, b) ->
      a.cost != b.cost ? Double.compare(a.cost, b.cost)
      : a.node != b.node ? Long.compare(a.node, b.node) : Long.compare(a.sequence, b.sequence));

    Search(PointOnNet[] starts, boolean forward, int linkLevel, LODNetworkConstraint constraint,
      LinkLevelSelector selector) throws LODNetworkException
    {
      this.forward = forward;
      this.linkLevel = linkLevel;
      this.constraint = constraint;
      this.selector = selector;
      info.direction = forward ? 1 : 2;
      if (constraint != null)
      {
        constraint.reset();
        io.readUserData(constraint.getUserDataCategories());
      }
      if (selector != null)
        io.readUserData(selector.getUserDataCategories());
      for (PointOnNet start : starts)
      {
        if (start.isNode())
        {
          if (io.node(start.getNodeId()) == null)
            throw new LODNetworkException("No node " + start.getNodeId());
          reach(start.getNodeId(), 0, null, null, start);
          continue;
        }
        // the point leaves toward the link's end node (and its start node when bidirected);
        // backward, the start node (and the end node) lead to it
        LogicalLink link = link(start.getLinkId());
        double p = start.getPercentage();
        long ahead = forward ? link.getEndNodeId() : link.getStartNodeId();
        long behind = forward ? link.getStartNodeId() : link.getEndNodeId();
        if (allows(null, null, link, ahead))
          reach(ahead, (forward ? 1 - p : p) * link.getCost(), link, null, start);
        if (link.isBidirected() && allows(null, null, link, behind))
          reach(behind, (forward ? p : 1 - p) * link.getCost(), link, null, start);
      }
    }

    private void reach(long node, double cost, LogicalLink link, Label from, PointOnNet start)
    {
      if (constraint != null || !settled.contains(node))
        queue.add(new Label(node, cost, link, from, start, sequence++));
    }

    /** Whether the search may take the link from the node the label reaches. */
    boolean allows(Label label, LogicalLink next)
    {
      return allows(label.link, io.node(label.node), next, otherEnd(next, label.node));
    }

    private void fill(LogicalLink current, LogicalNode node, LogicalLink next, long other)
    {
      info.currentLink = (LogicalNetLink) current;
      info.currentNode = (LogicalNetNode) node;
      info.nextLink = (LogicalNetLink) next;
      info.nextNode = (LogicalNetNode) io.node(other);
    }

    /** Whether the selector's link level and the constraint let the search take the link. */
    private boolean allows(LogicalLink current, LogicalNode node, LogicalLink next, long other)
    {
      if (constraint == null && selector == null)
        return true;
      fill(current, node, next, other);
      if (selector != null)
      {
        int level = selector.getLinkLevelToExpand(info);
        if (level < 1 || next.getLevel() < level)
          return false;
      }
      return constraint == null || constraint.isSatisfied(info);
    }

    /** Whether the settled node the label reaches is to be expanded again for its link. */
    private boolean partiallyExpanded(Label label)
    {
      if (constraint == null || label.from == null)
        return false;
      fill(label.from.link, io.node(label.from.node), label.link, label.node);
      return constraint.isNextNodePartiallyExpanded(info);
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
        Label label = queue.poll();
        if (label.cost > maxCost)
          break;
        boolean again = settled.contains(label.node);
        if (again && !partiallyExpanded(label)
          || !expanded.add(label.node + "/" + (label.link == null ? "" : label.link.getId())))
          continue;
        arrivals.computeIfAbsent(label.node, k -> new ArrayList<Label>()).add(label);
        if (!again)
        {
          settled.add(label.node);
          labels.put(label.node, label);
          if (goal != null && goal.accepts(io.node(label.node)))
          {
            found.add(label.node);
            if (found.size() == number)
              break;
          }
        }
        LogicalNode node = io.node(label.node);
        for (LogicalLink link : io.links(label.node, forward))
        {
          long other = otherEnd(link, label.node);
          LogicalNode otherNode = io.node(other);
          if (link.isActive() && link.getLevel() >= linkLevel && otherNode != null
            && otherNode.isActive() && allows(label.link, node, link, other))
            reach(other, label.cost + link.getCost(), link, label, null);
        }
      }
      return found;
    }

    /** The path between the start and the node settled. */
    LogicalSubPath subPath(long node)
    {
      return subPath(labels.get(node), null, 1, labels.get(node).cost);
    }

    /**
     * The path between the start and the node the label reaches, forward continued along the
     * link given to the fraction of it given.
     */
    LogicalSubPath subPath(Label label, LogicalLink last, double fraction, double cost)
    {
      LinkedList<LogicalLink> path = new LinkedList<LogicalLink>();
      LinkedList<Long> nodes = new LinkedList<Long>();
      long node = label.node;
      nodes.add(node);
      Label at = label;
      while (at.link != null)
      {
        long other = at.from != null ? at.from.node : otherEnd(at.link, at.node);
        if (forward)
        {
          path.addFirst(at.link);
          nodes.addFirst(other);
        } else
        {
          path.addLast(at.link);
          nodes.addLast(other);
        }
        if (at.from == null)
          break;
        at = at.from;
      }
      if (last != null)
      {
        path.addLast(last);
        nodes.addLast(otherEnd(last, node));
      }
      double begin = 0, end = path.isEmpty() ? 0 : fraction;
      if (!at.start.isNode())
      {
        // the start point's link is first forward, last backward
        double p = at.start.getPercentage();
        if (forward)
          begin = nodes.getFirst() == path.getFirst().getStartNodeId() ? p : 1 - p;
        else
          end = nodes.getLast() == path.getLast().getEndNodeId() ? p : 1 - p;
      }
      return new LogicalSubPath(new LogicalPath(path, nodes), begin, end, cost);
    }
  }
}
