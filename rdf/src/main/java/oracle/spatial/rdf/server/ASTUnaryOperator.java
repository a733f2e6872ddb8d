/*
 * A node of the pattern tree that adds one string, name, to SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTUnaryOperator extends SimpleNode {
  public String name;

  public ASTUnaryOperator(int id) {
    super(id);
  }

  public ASTUnaryOperator(sparqlParse p, int id) {
    super(p, id);
  }

}
