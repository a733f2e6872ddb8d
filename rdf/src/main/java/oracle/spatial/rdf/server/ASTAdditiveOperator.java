/*
 * SimpleNode subclass for an additive operator; callers set the public name field.
 */
package oracle.spatial.rdf.server;

public class ASTAdditiveOperator extends SimpleNode {
  public String name;

  public ASTAdditiveOperator(int id) {
    super(id);
  }

  public ASTAdditiveOperator(sparqlParse p, int id) {
    super(p, id);
  }

}
