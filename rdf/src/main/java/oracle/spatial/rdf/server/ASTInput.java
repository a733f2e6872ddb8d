package oracle.spatial.rdf.server;

import java.util.Vector;

/**
 * Collects the triples (TripleAtom triples) found below this node.
 *
 */
public class ASTInput extends SimpleNode {
  // Data:
  // The triples. Reallocated when collect is run.
  protected Vector tripleVec = null;
  protected int nVars;  // number of variables

  public ASTInput(int id) {
    super(id);
    tripleVec = null;
  }

  public ASTInput(sparqlParse p, int id) {
    super(p, id);
    tripleVec = new Vector();
  }

  public Node cloneNode() {
    ASTInput copy = new ASTInput(parser,id);
    copy.children = null;
    copy.parent = null;
    copy.nVars = nVars;
    copy.tripleVec = tripleVec; //don't clone vector
    return copy;
  }

  private void collectWalk(SimpleNode n) {
    if (n.id == sparqlParseTreeConstants.JJTTRIPLEPATTERN) {
      ASTTripleAtom[] triple = new ASTTripleAtom[3];
      for ( int j = 0; j < 3; j++ ) {  
        triple[j] = (ASTTripleAtom) n.jjtGetChild(j);
        // type 0: variable
        if ( triple[j].type == 0 ) { nVars++; }
      }
      tripleVec.add(triple);
    } else { // call collect on every child except TriplePattern
      for ( int i = 0; i < n.jjtGetNumChildren(); i++ ) {
        collectWalk((SimpleNode)n.jjtGetChild(i));
      }
    }
  }

  // a collect() routine moves stuff from the parse tree to the fields 
  // to make things easier on subsequent processing.
  public void collect() {
    tripleVec = new Vector();
    nVars = 0;
    collectWalk(this);
  }

  public int getNTriples() {
    return tripleVec.size();
  }

  public int getNVars() {
    return nVars;
  }

  public Vector getTriples() {
    return tripleVec;
  }

}
