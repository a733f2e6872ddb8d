package oracle.spatial.rdf.server;

/**
 * Rewrites a filter expression tree.
 */
public interface SparqlFilterOptimizer
{
  Node optimizeFilter(Node root) throws FilterException;
}
