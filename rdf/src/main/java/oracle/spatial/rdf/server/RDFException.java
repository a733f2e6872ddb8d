/*
 * Checked exception with a message; Rule.generateSQL throws it for an unbound consequent variable.
 */
package oracle.spatial.rdf.server;

public class RDFException extends Exception
{
  public RDFException(String message)
  { super(message);
  }
}
