package oracle.spatial.rdf.server;

/**
 * A fixed condition put in a filter's place by UnDefVarFilterOptimizer; not made by the parser.
 */
public class ASTBooleanSpecialNode extends SimpleNode {
  public String name;

  public ASTBooleanSpecialNode(sparqlParse p, int id) {
    super(p, id);
  }

  public String toString() {
    return "BooleanSpecialNode " + name;
  }
}
