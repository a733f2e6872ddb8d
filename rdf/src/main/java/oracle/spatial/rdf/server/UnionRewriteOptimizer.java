package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * This class performs the union rewrite optimization in a SPARQL query.
 */
public class UnionRewriteOptimizer implements SparqlQueryOptimizer {


    /**
     * The default constructor for this class.
     */

    public UnionRewriteOptimizer()
    {
    }


    /**
     * This method optimizes a query parse tree.
     */

    public Node optimizeQuery(Node root)
        throws ParseException
    {

        // The rewrite works on rootClone and never changes root.
        Node rootClone = root.cloneSubTree();
        List<Node>    nodeTrace = new ArrayList<Node>();
        List<Integer> indexTrace = new ArrayList<Integer>();


        nodeTrace.add(rootClone);
        indexTrace.add(new Integer(0));

        boolean       changed[] = new boolean[1];

        // changed will be set to true when a single, local transform is applied
        // on each iteration until no changes occur

        changed[0] = true;

        SparqlQueryOptimizer ggpCollapser = new GGPCollapseOptimizer();

        int i;
        // Phase one pushes one UNION per pass, then the collapser runs and its result becomes the
        // tree for the next pass. The loop is capped at 10000 passes.
        for (i = 0; changed[0] && (i < 10000); i++) {

            changed[0] = false;

            transformSingleUnion(rootClone, nodeTrace, indexTrace,
                                 true, changed);

            if (changed[0]) {
                rootClone = ggpCollapser.optimizeQuery(rootClone);
            }
                
        }

        if (i >= 10000)
            throw new ParseException("UnionRewriteOptimizer: entered" +
                                     " infinite loop when optimizing query tree");


        // collapse all unions of a single group graph pattern 

        boolean       collapsed[] = new boolean[1];
        collapsed[0] = true;

        int j;
        // Phase two merges one nested UNION per pass into its enclosing UNION until none is left.
        for (j = 0; collapsed[0] && (j < 10000); j++) {

            collapsed[0] = false;

            collapseSingleUnion(rootClone, collapsed);
        }

        if (j >= 10000)
            throw new ParseException("UnionRewriteOptimizer: entered" +
                                     " infinite loop when optimizing query tree");

        return rootClone;
    }


    /**
     * discardedFlag starts true at the root and stays true only through single-child Input,
     * GroupGraphPattern, GraphPatternNotTriples and OptionalGraphPattern nodes. A UNION reached
     * with the flag still true is left in place. One reached with it false is pushed down.
     */
    public void transformSingleUnion(Node node, List<Node> nodeTrace,
                                     List<Integer> indexTrace, 
                                     boolean discardedFlag,
                                     boolean[] changed)
        throws ParseException
    {

        // if a transform has been applied, back out fast

        if (changed[0])
            return;

        String nodeStr = node.toString();
        Node tmpChild = null;

        // check to see if the node is a UnionGraphPattern

        if (nodeStr.equalsIgnoreCase("UnionGraphPattern")) {

            if (discardedFlag) {

                // case where the union is at the top level; do not rewrite,
                // but recurse to children.  Do not set discarded flag, since
                // a group graph pattern has not been discarded.

                for (int i = 0; i < node.jjtGetNumChildren(); i++) {

                    tmpChild = node.jjtGetChild(i);

                    nodeTrace.add(tmpChild);
                    indexTrace.add(new Integer(i));
                    
                    transformSingleUnion(tmpChild, nodeTrace, indexTrace,
                                         discardedFlag, changed);
                    
                    nodeTrace.remove(nodeTrace.size() - 1);
                    indexTrace.remove(indexTrace.size() - 1);
                }

                // no need to recurse further

                return;
            }

            //
            // discarded union case
            //

            changed[0] = true;


            // detect offending parents

            Node unionParent = nodeTrace.get(nodeTrace.size() - 2);
            // Expects at least four trace entries: the union, its clause, the enclosing group
            // pattern and that pattern's parent. With fewer, get throws IndexOutOfBoundsException.
            Node ggpParent = nodeTrace.get(nodeTrace.size() - 3);
            Node optParent = nodeTrace.get(nodeTrace.size() - 4);


            Node groupNode = 
                new ASTGroupGraphPattern(((SimpleNode) ggpParent).parser,
                                         ((SimpleNode) ggpParent).id);

            // ggpTrace is the clause's slot in ggpParent, and ugpTrace is ggpParent's slot in
            // optParent.
            pushUnion(node, groupNode, unionParent, ggpParent,
                      optParent, indexTrace.get(indexTrace.size() - 2).intValue(),
                      indexTrace.get(indexTrace.size() - 3).intValue());

            return;
        }

        // reset discardedFlag when dealing with an optional pattern

        if (nodeStr.equals("OptionalGraphPattern")) {

            // Below an OPTIONAL the flag is true again, so a UNION reached from it through
            // single-child wrappers is left as is.
            discardedFlag = true;
        }

        // recurse to the node's children

        for (int i = 0; i < node.jjtGetNumChildren(); i++) 
            {

                tmpChild = node.jjtGetChild(i);

                nodeTrace.add(tmpChild);
                indexTrace.add(new Integer(i));

                // A wrapper with several children, or any other node type, passes false to its
                // children.
                if ((nodeStr.equals("GroupGraphPattern") ||
                     nodeStr.equals("GraphPatternNotTriples") ||
                     nodeStr.equals("Input") ||
                     nodeStr.equals("OptionalGraphPattern"))  && 
                    (node.jjtGetNumChildren() == 1)) 
                    {

                        // these are basically the same level in the grammar; keep
                        // discardedFlag the same for this case
                        
                        transformSingleUnion(tmpChild, nodeTrace, indexTrace,
                                      discardedFlag, changed);
                    }
                else
                transformSingleUnion(tmpChild, nodeTrace, indexTrace,
                                     false, changed);
                
                nodeTrace.remove(nodeTrace.size() - 1);
                indexTrace.remove(indexTrace.size() - 1);
            }



    }

    /**
     * This method rewrites the query to push a UNION into (in this case)
     * group graph patterns.
     */

    public void pushUnion(Node union, Node groupNode, 
                          Node unionParent, Node ggpParent,
                          Node optParent, int ggpTrace, int ugpTrace)
    {

        //
        // replace the group graph pattern parent with the new group node
        //

        optParent.jjtAddChild(groupNode, ugpTrace);
        // groupNode takes ggpParent's slot in optParent, so the old group pattern is detached.
        groupNode.jjtSetParent(optParent);


        // create a clone of the clause containing the union

        Node unionClause = unionParent.cloneNode();

        // create a new, empty union node

        Node newUnion = union.cloneNode();

        // connect the new union to its clause

        unionClause.jjtAddChild(newUnion, 0);
        newUnion.jjtSetParent(unionClause);

        // place the clause into the new group node

        groupNode.jjtAddChild(unionClause, 0);
        unionClause.jjtSetParent(groupNode);

        // iterate over the elements of the union; the union
        // distributes among each element of the union

        for (int i = 0; i < union.jjtGetNumChildren(); i++) {

            // create a new group graph pattern for this element

            Node newClause = ggpParent.cloneNode();

            // Example: ggpParent children [A, U, D], ggpTrace 1, U children [B, C]. The result is
            // groupNode -> clause -> union [GGP(A', B', D'), GGP(A', C', D')], where primes mark
            // cloned subtrees.
            for (int j = 0; j < ggpParent.jjtGetNumChildren(); j++) {

                // Slot ggpTrace is left empty here and is filled with the union element below.
                if (j != ggpTrace) {

                    // make a clone the patterns in old ggp that
                    // are not part of the union

                    Node clone = ggpParent.jjtGetChild(j).cloneSubTree();

                    // make newClause to contain clone

                    newClause.jjtAddChild(clone, j);
                    clone.jjtSetParent(newClause);
                }

            }

            // get clone of ith child in discarded union

            Node clone = union.jjtGetChild(i).cloneSubTree();

            // A GroupGraphPattern element is wrapped in a GraphPatternNotTriples, built with
            // unionParent's parser and id, before it goes into the clause slot.
            if (clone.toString().equalsIgnoreCase("GroupGraphPattern")) {

                // need to wrap in graph pattern not triples

                ASTGraphPatternNotTriples wrapper = 
                    new ASTGraphPatternNotTriples(((SimpleNode) unionParent).parser,
                                                  ((SimpleNode) unionParent).id);
                wrapper.jjtAddChild(clone, 0);
                clone.jjtSetParent(wrapper);
                clone = wrapper;
            }

            // make newClause to contain clone

            newClause.jjtAddChild(clone, ggpTrace);
            clone.jjtSetParent(newClause);

            // make newUnion to contain newClause

            newUnion.jjtAddChild(newClause, i);
            newClause.jjtSetParent(newUnion);
        }
    }

    /**
     * This method finds a union with a child of the form
     * GroupGraphPattern(GraphPatternNotTriples(UnionGraphPattern(...)))
     * and merges the children of the inner union into the outer union.
     */

    public void collapseSingleUnion(Node node, boolean[] changed)
    {

        // if a transform has been applied, back out fast

        if (changed[0])
            return;

        String nodeStr = node.toString();

        // Merges a child of the form GroupGraphPattern(GraphPatternNotTriples(UnionGraphPattern)),
        // where each wrapper has exactly one child.
        if (nodeStr.equalsIgnoreCase("UnionGraphPattern")) {

            Node offendingChild = null;
          
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {


                // offendingChild is reassigned as the checks descend, so the recursion below
                // starts from the deepest node reached, not always from the direct child.
                offendingChild = node.jjtGetChild(i);
                
                // if it contains a group graph pattern, continue to check out the 
                // children on the next level

                if (offendingChild.toString().equalsIgnoreCase("GroupGraphPattern") &&
                    offendingChild.jjtGetNumChildren() == 1) {

                    offendingChild = offendingChild.jjtGetChild(0);

                    // if it is a GraphPatternNotTriples, then check to see if
                    // it is a union.

                    if (offendingChild.toString().equalsIgnoreCase("GraphPatternNotTriples") &&
                        offendingChild.jjtGetNumChildren() == 1) {

                        offendingChild = offendingChild.jjtGetChild(0);

                        // if it is a union, collapse it with the parent union

                        if (offendingChild.toString().equalsIgnoreCase("UnionGraphPattern")) {

                            // Only one merge is made per call. The flag also stops any further
                            // recursion.
                            changed[0] = true;
                            collapseUnion(node, i);
                        }
                    }

                }

                // do not continue recursing if the changed flag is set

                if (!changed[0])

                collapseSingleUnion(offendingChild, changed);
            }

        } else {

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {

                collapseSingleUnion(node.jjtGetChild(i), changed);
            }
            
        }
    }


    /**
     * This method modifies the parent union by collapsing at a specified index.
     */

    public void collapseUnion(Node parent, int childIndex)
    {

        List<Node> parentNodes = new ArrayList<Node>();


        // copy original nodes to reinstate after modification

        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {

            parentNodes.add(parent.jjtGetChild(i));
        }

        // drop all parent's children

        ((SimpleNode) parent).children = null;

        // Next free slot in the rebuilt union. Example: [X, G(P(U[a,b])), Y] with childIndex 1
        // becomes [X, a', b', Y].
        int parentUnionIndex = 0;
        Node childNode = null;
        Node grandChildNode = null;
        Node clone = null;

        for (int i = 0; i < parentNodes.size(); i++) {

            if (i == childIndex) { 

                // clone children of the inner union and add them to
                // the parent union

                childNode = parentNodes.get(i);
                grandChildNode = childNode.jjtGetChild(0).jjtGetChild(0);

                for (int k = 0; k < grandChildNode.jjtGetNumChildren(); k++) {

                    // clone the children

                    clone = grandChildNode.jjtGetChild(k).cloneSubTree();

                    // add the child to the parent at the new index
                    
                    parent.jjtAddChild(clone, parentUnionIndex);
                    clone.jjtSetParent(parent);
                    parentUnionIndex++;
                }

            } else {

                // add original child to the parent at the next new index

                parent.jjtAddChild(parentNodes.get(i), parentUnionIndex);
                // Children that are not merged are put back as the same objects, not clones.
                parentUnionIndex++;
            }
        }
    }
}
