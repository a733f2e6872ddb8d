package oracle.spatial.rdf.server;

/**
 * Rewrites a pattern tree before SQL is generated from it.
 */
public interface SparqlQueryOptimizer
{
  Node optimizeQuery(Node root) throws ParseException;
}
