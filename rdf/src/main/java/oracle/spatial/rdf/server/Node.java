package oracle.spatial.rdf.server;

/**
 * A node of the pattern tree that sparqlParse builds.
 */
public interface Node {

  public void jjtOpen();

  public void jjtClose();

  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /** Adds n as child number i. */
  public void jjtAddChild(Node n, int i);

  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /** A copy without parent and children. */
  public Node cloneNode();

  /** A copy of the node and everything below it. */
  public Node cloneSubTree();
}
