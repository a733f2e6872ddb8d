package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterScopeOptimizer implements SparqlQueryOptimizer {
  private Map<String, String> funcTypeMap;

  /**
   * Construct FilterScopeOptimizer object.
   * 
   * @param Map <String, String> funcTypeMap
   *  Map containing the system FUNC URIs and their corresponding required types of arguments.
   */
  public FilterScopeOptimizer(Map<String, String> funcTypeMap) {
    this.funcTypeMap = funcTypeMap;
  }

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
    Set<String> varNames = new HashSet();
    List<Node> filters = new ArrayList();

    transformFilters(newTree, varNames, filters, false);
    return newTree;
  }

  /**
   * Transform FILTER expressions in the query tree to the innermost enclosing group - handle
   * interaction between FILTERs and OPTIONALs.
   * 
   * @param Node node
   *  The current node being considered.
   * @param Set<String> varNames
   *  Set of variables in the current (sub-)expression.
   * @param List<Node> filters
   *  List of FILTERS that are passed up from an OPTIONAL expression.
   * @param boolean inOptional
   *  Boolean indicating whether the node is the child of an OPTIONAL node.
   * @exception ParseException
   */
  private void transformFilters(Node node, Set<String> varNames, List<Node> filters,
      boolean inOptional) throws ParseException {
    // List containing the sets of distinct variables found in each sub-expression
    List<Set<String>> registerSetList = new ArrayList();
    // List containing the FILTERs found in each sub-expression
    List<List<Node>> registerFilterList = new ArrayList();
    // List containing the FILTERs found in this expression
    List<Node> childFilters = new ArrayList();
    // List containing the FILTERs found in this and passed up expressions
    List<Node> allFilters = new ArrayList();
    // Set of all the distinct variables found in this and in sub-expressions
    Set<String> allVarNames = new HashSet();

    int input_id = ((SimpleNode) node).id;

    // get lower level expressions
    for (int i = 0; i < node.jjtGetNumChildren(); i++) {
      Node child = node.jjtGetChild(i);
      if (isGPNT_FILTER(child)) {
        childFilters.add(child.jjtGetChild(0));
      } else {
        Set<String> subVarNames = new HashSet();
        registerSetList.add(subVarNames);
        List subFilters = new ArrayList();
        registerFilterList.add(subFilters);
        transformFilters(child, subVarNames, subFilters,
                         (input_id == sparqlParseTreeConstants.JJTOPTIONALGRAPHPATTERN));
      }
    }

    if (input_id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN) {
      if (inOptional) {
        // add FILTERs from child OPTIONAL expressions
        filters.addAll(childFilters);
      } else {
        // add new FILTERs
        allFilters.addAll(childFilters);
      }

      // add filters from lower level OPTIONALs
      for (List<Node> registerFilters : registerFilterList) {
        allFilters.addAll(registerFilters);
      }

      // expand varNames
      for (Set<String> registerSet : registerSetList) {
        allVarNames.addAll(registerSet);
      }

      for (Node filter : allFilters) {
        reviseFilter(filter, allVarNames, funcTypeMap);
      }
    } else if (input_id == sparqlParseTreeConstants.JJTOPTIONALGRAPHPATTERN
               || input_id == sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES) {
      // pass up filters from child expressions
      for (List<Node> registerFilters : registerFilterList) {
        filters.addAll(registerFilters);
      }
    } else if (input_id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
      // add variable names (type 0: variable)
      ASTTripleAtom atom = (ASTTripleAtom) node;
      if (atom.type == 0) {
        varNames.add(atom.name);
      }
    }

    // expand varNames
    for (Set<String> registerSet : registerSetList) {
      varNames.addAll(registerSet);
    }
  }

  /**
   * Tests if a node is equivalent to GPNT_FILTER
   * 
   * @param Node node
   *   Node being tested.
   * @return boolean result
   *   True if node is equivalent to GPNT_FILTER.
   */
  private boolean isGPNT_FILTER(Node node) {
    boolean result = false;

    if (((SimpleNode) node).id == sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES && node.jjtGetNumChildren() == 1
        && ((SimpleNode) node.jjtGetChild(0)).id == sparqlParseTreeConstants.JJTFILTER) {
      result = true;
    }

    return result;
  }

  /**
   * Call UnDefVarFilterOptimizer to revise a FILTER tree bound to a certain expression.
   * 
   * @param Node filter
   *   Root of the filter tree.
   * @param Set <String> varNames
   *   Set of variables to keep.
   * @param Map <String, String> funcTypeMap
   *   Map containing the system FUNC URIs and their corresponding required types of arguments.
   * @exception ParseException
   */
  private void reviseFilter(Node filter, Set<String> varNames, Map<String, String> funcTypeMap)
      throws ParseException {
    Node filterParent = filter.jjtGetParent();
    SparqlFilterOptimizer sfo = new UnDefVarFilterOptimizer(varNames, funcTypeMap);
    Node newFilter = null;

    try {
      newFilter = sfo.optimizeFilter(filter);
    } catch (FilterException e) {
      throw new ParseException(e.getMessage());
    }

    newFilter.jjtSetParent(filterParent);
    filterParent.jjtAddChild(newFilter, 0);
  }

}
