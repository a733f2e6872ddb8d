/*
 * A node of the pattern tree whose only state beyond SimpleNode is the string name.
 */
package oracle.spatial.rdf.server;

public class ASTMultiplicativeOperator extends SimpleNode {
  public String name;

  public ASTMultiplicativeOperator(int id) {
    super(id);
  }

  public ASTMultiplicativeOperator(sparqlParse p, int id) {
    super(p, id);
  }

}
