/*
 * A parse-tree node for a group graph pattern, with only constructors.
 */
package oracle.spatial.rdf.server;

public class ASTGroupGraphPattern extends SimpleNode {

  public ASTGroupGraphPattern( int id ) {
    super( id );
  }

  public ASTGroupGraphPattern( sparqlParse p, int id ) {
    super( p, id );
  }

}
