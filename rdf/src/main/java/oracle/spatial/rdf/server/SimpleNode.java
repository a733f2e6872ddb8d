/*
 * Base node of the pattern tree: it holds its parent, a children array indexed by position, the
 * parser that built it, and a kind id that toString looks up in
 * sparqlParseTreeConstants.jjtNodeName. cloneSubTree copies a whole tree by applying cloneNode at
 * each level and recursing, and dumpToStr prints the tree with one line per node.
 */
package oracle.spatial.rdf.server;

/**
 * The base of the pattern tree nodes; toString gives the node's name.
 */
public class SimpleNode implements Node, Cloneable {
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected sparqlParse parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(sparqlParse p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  public void jjtAddChild(Node n, int i) {
    // The array grows to exactly i+1 slots; adding child 3 to a node with one child leaves slots 1
    // and 2 null, and jjtGetNumChildren still counts them.
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    return (children == null) ? 0 : children.length;
  }

  public Node cloneNode() {
    try {
      SimpleNode copy = (SimpleNode) super.clone();
      // The shallow clone would share the children array and parent, so both are cleared;
      // cloneSubTree attaches the copied children.
      copy.children = null;
      copy.parent = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public Node cloneSubTree() {
    Node copy = cloneNode();
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      Node child = children[i].cloneSubTree();
      child.jjtSetParent(copy);
      copy.jjtAddChild(child, i);
    }
    return copy;
  }

  public String toString() { return sparqlParseTreeConstants.jjtNodeName[id]; }
  public String toString(String prefix) { return prefix + toString(); }

  /** The node and its subtree, one line each, indented by depth. */
  public String dumpToStr(String prefix) {
    StringBuffer s = new StringBuffer(toString(prefix)).append("\n");
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      SimpleNode n = (SimpleNode) children[i];
      if (n != null) {
        s.append(n.dumpToStr(prefix + " "));
      }
    }
    return s.toString();
  }
}
