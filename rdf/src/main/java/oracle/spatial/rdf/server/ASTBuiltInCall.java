/*
 * A node of the pattern tree that adds one string, name, to SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTBuiltInCall extends SimpleNode {
  public String name;

  public ASTBuiltInCall(int id) {
    super(id);
  }

  public ASTBuiltInCall(sparqlParse p, int id) {
    super(p, id);
  }

}
