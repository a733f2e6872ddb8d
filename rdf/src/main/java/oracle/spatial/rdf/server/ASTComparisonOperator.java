/*
 * A node of the pattern tree whose only state beyond SimpleNode is the string name.
 */
package oracle.spatial.rdf.server;

public class ASTComparisonOperator extends SimpleNode {
  public String name;

  public ASTComparisonOperator(int id) {
    super(id);
  }

  public ASTComparisonOperator(sparqlParse p, int id) {
    super(p, id);
  }

}
