/*
 * Checked exception that carries a message and nothing else.
 */
package oracle.spatial.rdf.server;

public class TypeException extends Exception
{
  public TypeException(String message)
  { super(message);
  }
}
