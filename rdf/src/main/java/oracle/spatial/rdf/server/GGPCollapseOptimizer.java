package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

public class GGPCollapseOptimizer implements SparqlQueryOptimizer {
  /**
   * Constructor.
   *
   */
  public GGPCollapseOptimizer() {}

  /**
   * Optimize the given query tree.
   *
   * @param Node tree
   *   Input query tree to be optimized.
   * @return Node newTree
   *   Returns an optimized query tree.
   * @exception ParseException
   */
  public Node optimizeQuery(Node tree) throws ParseException {
    Node newTree = tree.cloneSubTree();
    boolean[] changeFlag = new boolean[1];
    changeFlag[0] = true;
    int i; 

    for (i= 0; changeFlag[0] && i < 10000; i++) {
      changeFlag[0] = false;
      collapseSingleGGP(newTree, changeFlag);
    }

    if (i >= 10000) {
      throw new ParseException(
          "GGPCollapseOptimizer: entered infinite loop when optimizing query tree");
    }

    return newTree;
  }

  /**
   * Look for GroupGraphPattern nested inside a GroupGraphPattern and then merge
   * the them. For example, ( triples1 triples2 (triples3) triples4 ), where
   * triples are GraphPatternNotTriples or TriplesBlock, is transformed to ( triples1 triples2 triples3
   * triples4 ) Only the lowest-level merge is done in one function call. When a
   * merge is done changeFlag is set.
   *
   * @param Node root
   *   Current node being processed.
   * @param boolean [] changedFlag
   *   Boolean object to signal that a change occurred in the tree.
   */
  public void collapseSingleGGP(Node root, boolean[] changedFlag) {
    Node child, grandChild = null;

    if (changedFlag[0] == true)
      return;

    if (root.toString().equalsIgnoreCase("GroupGraphPattern")) {
      for (int i = 0; i < root.jjtGetNumChildren(); i++) {
        child = root.jjtGetChild(i);
        if (child.toString().equalsIgnoreCase("GraphPatternNotTriples")) {
          grandChild = child.jjtGetChild(0);
          if (grandChild.toString().equalsIgnoreCase("GroupGraphPattern")) {
            changedFlag[0] = true;
            collapseGGP(root, grandChild, i);
          }
        }
        if (changedFlag[0] == false)
          collapseSingleGGP(child, changedFlag);
      }
    } else {
      for (int i = 0; i < root.jjtGetNumChildren(); i++)
        collapseSingleGGP(root.jjtGetChild(i), changedFlag);
    }
  }

  /**
   * Collapse two GroupGraphPatterns into one. Move the children of the inner
   * GroupGraphPattern to the parent GroupGraphPattern. Place the moved children
   * at the index where the GraphPatternNotTriples that connects the two
   * GroupGraphPatterns was located.
   *
   * @param Node parent
   *   Parent node of the target nodes.
   * @param Node target
   *   GroupGraphPattern node to be merged into parent node.
   * @param int merge_index
   *   Index of target node before merge.
   */
  public void collapseGGP(Node parent, Node target, int merge_index) {
    List childList = new ArrayList();  // contains children before collapse
    Node child = null;
    int new_index = 0, old_index;

    // put the children of the parent GroupGraphPattern into the list
    for (int i = 0; i < parent.jjtGetNumChildren(); i++)
      childList.add(parent.jjtGetChild(i));

    // remove all children from the parent node
    ((SimpleNode) parent).children = null;

    // rebuild the list of children into the parent
    old_index = 0;
    while (old_index < childList.size()) {
      if (old_index == merge_index) {
        // merge the children of the target GroupGraphPattern
        for (int i = 0; i < target.jjtGetNumChildren(); i++) {
          child = target.jjtGetChild(i);
          parent.jjtAddChild(child, new_index);
          child.jjtSetParent(parent);
          new_index++;
        }
      } else {
        parent.jjtAddChild((Node) childList.get(old_index), new_index);
        new_index++;
      }

      old_index++;
    }
  }

}
