/*
 * A node of the pattern tree that adds one string, name, to SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTBooleanLiteral extends SimpleNode {
  public String name;

  public ASTBooleanLiteral(int id) {
    super(id);
  }

  public ASTBooleanLiteral(sparqlParse p, int id) {
    super(p, id);
  }

}
