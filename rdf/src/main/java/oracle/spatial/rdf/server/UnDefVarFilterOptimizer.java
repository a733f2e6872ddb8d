package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class performs the undefined variable filter rewrite optimization in a
 * SPARQL query.  In the following, Vars is the set of variables defined by
 * the triple patterns of the query.
 *
 * Case 1:  ... FILTER(Expr) ...
 *           where for some Var, Var occurs in Expr
 *                  *and* Var does not belong to Vars
 *          
 * Replace the nearest boolean-valued expression containing Var as follows:
 *           Expr => (null = null)
 *
 * Case 2:  ... FILTER(... BOUND(?V)...OP...Expr2) ...
 *           where ?V does not belong to Vars
 *          
 * Replace the filter as follows:
 *           FILTER(... BOUND(?V)...OP...Expr2) => 
 *               FILTER(...(1=0)...OP...Expr2)
 */
public class UnDefVarFilterOptimizer implements SparqlFilterOptimizer
{
    /**
     * Names of variables bound by the query's triple patterns. A variable TripleAtom whose name is
     * not in this set counts as undefined.
     */
    private Set<String>            patternVars;
    /**
     * Passed to Filter.getNodeRetType when looking for a boolean-valued ancestor.
     */
    private Map<String,String> funcTypeMap;


    /**
     * The public constructor for this class.
     * @param patternVars Collection of the Strings representing the variables
     *        defined in the query pattern.
     */

    public UnDefVarFilterOptimizer(Set<String> patternVars, Map<String,String> funcTypeMap)
    {
        this.patternVars = patternVars;
        this.funcTypeMap = funcTypeMap;
    }


    /**
     * This method optimizes a QueryFilter parse tree, based on the criteria
     * described in the class header.
     * 
     * @param root the root SimpleNode of the Filter
     *
     * @return The filter tree rewritten to optimize and reduce undefined
     * variables.
     */

    public Node optimizeFilter(Node root)
        throws FilterException
    {


        // All rewrites are made on rootClone and never on root itself.
        Node rootClone = root.cloneSubTree();
        List<Node>    nodeTrace = new ArrayList<Node>();
        List<Integer> indexTrace = new ArrayList<Integer>();
        // One-element arrays let the recursive helper hand back a replacement root and report that
        // a rewrite happened.
        Node[]        newRoot = new Node[1];
        boolean       changed[] = new boolean[1];

        // add in the filter (root) node into the trace data structure

        nodeTrace.add(rootClone);
        // The root's index is never read, because a replacement at depth 0 goes through newRoot
        // instead of a parent slot.
        indexTrace.add(new Integer(0));
        newRoot[0] = rootClone;
        changed[0] = true;


        // changed turns to true when a single, local transform is applied
        // on each iteration until no changes occur

        int i;
        // Each pass makes at most one rewrite and then restarts from the root, because a rewrite
        // leaves the current trace stale. The loop stops after a pass with no change, or after
        // 10000 passes.
        for (i = 0; changed[0] && (i < 10000); i++) {

            changed[0] = false;

            removeSingleBadVar(newRoot[0], nodeTrace, indexTrace, newRoot, changed);

        }

        // i reaches 10000 only when the last allowed pass still made a change.
        if (i >= 10000)
            throw new FilterException("UnDefVarFilterOptimizer: entered" +
                                      " infinite loop when optimizing query tree");

        return newRoot[0];


    }


    /**
     * Depth-first walk. nodeTrace is the path from the root to node (node is its last entry), and
     * indexTrace[k] is the slot of nodeTrace[k] in nodeTrace[k-1]. The ancestor search starts at
     * size-2 so the atom itself is skipped. If no ancestor is boolean, nothing changes.
     */
    private void removeSingleBadVar(Node node, List<Node> nodeTrace, List<Integer> indexTrace,
                                    Node[] newRoot, boolean[] changed)
    {

        // if a transform has been applied, back out fast

        if (changed[0])
            return;

        // this check occurs if the node is a subject/predicate/object node which
        // is a variable not defined in the query pattern

        if (isBadVarNode((SimpleNode) node)) {

            // walk up the trace until an ancestor that evaluates to
            // a boolean value is found; modify the parent tree of such a node
            // as appropriate and return

            for (int i = nodeTrace.size() - 2; (i >= 0) && !changed[0]; i--) 
                {
                    if (Filter.getNodeRetType((SimpleNode)nodeTrace.get(i),funcTypeMap) == Filter.BOOLEAN_NODE) 
                        {
                            // Setting the flag also ends the ancestor search, so only the nearest
                            // boolean ancestor is replaced.
                            changed[0] = true;

                            ASTBooleanSpecialNode bsNode =
                                new ASTBooleanSpecialNode
                                (((SimpleNode) nodeTrace.get(i)).parser, -1);
                            boolean boundCase = false;

                            // If that nearest boolean ancestor is BOUND itself, it is replaced by
                            // (1=0) (false). Any other boolean ancestor becomes (null=null).
                            if (((SimpleNode) nodeTrace.get(i)).id ==
                                sparqlParseTreeConstants.JJTBUILTINCALL) 
                                {
                                    ASTBuiltInCall builtinNode =
                                        (ASTBuiltInCall) nodeTrace.get(i);

                                    if (builtinNode.name.equals("BOUND")) 
                                        {
                                            // this is BOUND with discarded variable,
                                            // so value should be interpreted as false

                                            boundCase = true;
                                        }
                                }

                            if (boundCase) 
                                {
                                    bsNode.name = "(1=0)";
                                }
                            else 
                                {
                                    bsNode.name = "(null=null)";
                                }


                            // replace the boolean ancestor by the special boolean node

                            if (i != 0) 
                                {
                                    // In JJTree nodes, jjtAddChild at an existing index overwrites
                                    // that child, so the whole boolean subtree is dropped.
                                    Node grandParent = nodeTrace.get(i-1);
                                    grandParent.jjtAddChild
                                        (bsNode, indexTrace.get(i).intValue());
                                    bsNode.jjtSetParent(grandParent);
                                }
                            else {
                                // Depth 0 means the filter root itself was the boolean ancestor.
                                // The caller takes the new root from newRoot.
                                newRoot[0] = bsNode;
                            }
                        }
                }

        }
        else 
            {

                // case for a internal filter node; 
                // recursively check children for undefined scalar vars

                for (int i = 0; i < node.jjtGetNumChildren(); i++) 
                    {

                        Node tmpChild = node.jjtGetChild(i);

                        // Push before recursing and pop after, so the trace always matches the
                        // path to the current child.
                        nodeTrace.add(tmpChild);
                        indexTrace.add(new Integer(i));
                    
                        removeSingleBadVar(tmpChild, nodeTrace, indexTrace, newRoot, changed);
                    
                        nodeTrace.remove(nodeTrace.size() - 1);
                        indexTrace.remove(indexTrace.size() - 1);

                    }
            }

    }

    
    
    /**
     * True only for a variable TripleAtom (type 0) not bound by the pattern. URIs, literals and
     * all other node kinds give false.
     */
    private boolean isBadVarNode(SimpleNode simpleNode) 
    {
        boolean tRet = false;

        if (simpleNode.id == sparqlParseTreeConstants.JJTTRIPLEATOM) 
            {
                ASTTripleAtom ta = (ASTTripleAtom) simpleNode;

                // type 0 denotes a variable atom
                if ((ta.type == 0) &&
                    (!this.patternVars.contains(ta.name))) 
                    {
                        tRet = true;
                    }
            }

        return tRet;
    }

    

}
