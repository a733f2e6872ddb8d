/*
 * Checked exception with only a message; SparqlFilterOptimizer.optimizeFilter declares it.
 */
package oracle.spatial.rdf.server;

public class FilterException extends Exception
{
  public FilterException(String message)
  { super(message);
  }
}
