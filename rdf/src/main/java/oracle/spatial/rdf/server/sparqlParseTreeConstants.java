/*
 * Lists the node kind ids for the SPARQL parse tree; the optimizers test a node's id against
 * these, as with JJTTRIPLEATOM and JJTBUILTINCALL, and jjtNodeName holds the matching names.
 */
package oracle.spatial.rdf.server;

public interface sparqlParseTreeConstants
{

  int JJTINPUT = 0;
  int JJTVOID = 1;
  int JJTGROUPGRAPHPATTERN = 2;
  int JJTTRIPLESBLOCK = 3;
  int JJTGRAPHPATTERNNOTTRIPLES = 4;
  int JJTOPTIONALGRAPHPATTERN = 5;
  int JJTUNIONGRAPHPATTERN = 6;
  int JJTFILTER = 7;
  int JJTFUNCTIONCALL = 8;
  int JJTARGLIST = 9;
  int JJTCONDITIONALOREXPRESSION = 10;
  int JJTCONDITIONALANDEXPRESSION = 11;
  int JJTRELATIONALEXPRESSION = 12;
  int JJTCOMPARISONOPERATOR = 13;
  int JJTADDITIVEEXPRESSION = 14;
  int JJTADDITIVEOPERATOR = 15;
  int JJTMULTIPLICATIVEEXPRESSION = 16;
  int JJTMULTIPLICATIVEOPERATOR = 17;
  int JJTUNARYEXPRESSION = 18;
  int JJTUNARYOPERATOR = 19;
  int JJTBUILTINCALL = 20;
  int JJTIRIREFORFUNCTION = 21;
  int JJTBOOLEANLITERAL = 22;
  int JJTTRIPLEATOM = 23;
  int JJTTRIPLEPATTERN = 24;


  /**
   * Indexed by node id, so its order must follow the constants, e.g. "UnionGraphPattern" at 6;
   * these are the same strings the optimizers compare node toString results against.
   */
  public String[] jjtNodeName = {
        "Input",
        "void",
        "GroupGraphPattern",
        "TriplesBlock",
        "GraphPatternNotTriples",
        "OptionalGraphPattern",
        "UnionGraphPattern",
        "Filter",
        "FunctionCall",
        "ArgList",
        "ConditionalOrExpression",
        "ConditionalAndExpression",
        "RelationalExpression",
        "ComparisonOperator",
        "AdditiveExpression",
        "AdditiveOperator",
        "MultiplicativeExpression",
        "MultiplicativeOperator",
        "UnaryExpression",
        "UnaryOperator",
        "BuiltInCall",
        "IRIrefOrFunction",
        "BooleanLiteral",
        "TripleAtom",
        "TriplePattern",
  };

}
