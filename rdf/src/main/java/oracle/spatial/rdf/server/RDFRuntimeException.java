/*
 * Unchecked exception with a message; sparqlPredicate throws it for a non-numeric instruction
 * mask.
 */
package oracle.spatial.rdf.server;

public class RDFRuntimeException extends RuntimeException
{
  public RDFRuntimeException(String message)
  { super(message);
  }
}
