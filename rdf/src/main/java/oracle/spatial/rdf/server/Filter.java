/*
 * Wraps one SPARQL FILTER parse tree, records the variables it uses, checks its operand types and
 * turns it into an SQL predicate over the value columns of each variable. The constructor pulls
 * the variable names out of the tree. validateFilter walks the tree and throws TypeException on
 * the first ill-typed node. toSQL then rebuilds the predicate bottom-up through filterToSQL,
 * getSQLforBuiltIn and the wrap helpers, all of which classify nodes with getNodeRetType and
 * getCompFamily. The special-case bits, dependent variables, push count and join flag are held
 * here for callers, and clone carries them over to the copy.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Filter implements Cloneable {
  /**
   * Built-in names compared case-sensitively against ASTBuiltInCall.name, so the parser must
   * deliver them in upper case for any branch below to match.
   */
  public final static String STR_OP       = "STR";
  public final static String LANG_OP      = "LANG";
  public final static String LANGMATCHES_OP = "LANGMATCHES";
  public final static String DATATYPE_OP  = "DATATYPE";
  public final static String BOUND_OP     = "BOUND";
  public final static String SAMETERM_OP  = "SAMETERM";
  public final static String ISURI_OP     = "ISURI";
  public final static String ISIRI_OP     = "ISIRI";
  public final static String ISBLANK_OP   = "ISBLANK";
  public final static String ISLITERAL_OP = "ISLITERAL";
  public final static String REGEX_OP     = "REGEX";
  
  /**
   * Return kinds expected as values in the builtInFuncMap passed to the type and SQL methods;
   * getNodeRetType maps each to a node type.
   */
  public final static String FUNC_BOOLEAN = "BOOLEAN";
  public final static String FUNC_LITERAL = "LITERAL";
  public final static String FUNC_URI     = "URI";
  
  /**
   * Literal families returned by litFamily for a datatype URI.
   */
  public final static int LIT_STRING      = 0;
  public final static int LIT_NUMERIC     = 1;
  public final static int LIT_DATETIME    = 2;
  public final static int LIT_BOOLEAN     = 3;
  public final static int LIT_OTHER       = 4;
  
  /**
   * Node result kinds returned by getNodeRetType; -1 there means an unclassified node such as a
   * comparison operator.
   */
  public final static int NUMERIC_OP_NODE = 0;
  public final static int BOOLEAN_CONST_NODE = 1;
  public final static int BOOLEAN_NODE    = 2;
  public final static int NUMERIC_NODE    = 3;
  public final static int VAR_NODE        = 4;
  public final static int URI_NODE        = 5;
  public final static int URI_WRAPPED_NODE  = 6;
  public final static int LIT_WRAPPED_NODE  = 7;
  public final static int LIT_PLAIN_NODE    = 8;
  public final static int LIT_LANG_NODE     = 9;
  public final static int LIT_OTHER_NODE    = 10;
  public final static int LIT_STRING_NODE   = 11;
  public final static int LIT_NUMERIC_NODE  = 12;
  public final static int LIT_BOOLEAN_NODE  = 13;
  public final static int LIT_DATETIME_NODE = 14;
  public final static int CONST_LIT_PLAIN_NODE = 15;
  
  /**
   * Comparison families from getCompFamily; validateFilter requires both sides of a comparison to
   * share one, and getRelExprVal picks its SQL conversion by it.
   */
  public final static int VAL_NUMERIC     = 0;
  public final static int VAL_DATETIME    = 1;
  public final static int VAL_STRING      = 2;
  public final static int VAL_BOOLEAN     = 3;
  public final static int VAL_URI         = 4;
  public final static int VAL_LANG_LIT    = 5;
  public final static int VAL_OTHER_LIT   = 6;
  public final static int VAL_VAR         = 7;
  public final static int VAL_OTHER       = 8;
  
  /**
   * Bits of specialCases; toString and callers test them with a bitwise AND.
   */
  public final static int BIT_IS_LOCAL    = 1;
  public final static int BIT_USES_BOUND  = 1 << 1;
  
  /**
   * Root of the filter tree; replaced by applyFilterOptimizer, after which vars is rebuilt from
   * it.
   */
  private SimpleNode filterRoot;
  //Vars in the filter
  private Set<String>     vars;
  /**
   * Starts empty and is filled only by callers through setDepVars, addDepVar and addDepVarSet;
   * read by updateVarDependencyMap, toString and clone.
   */
  private Set<String> depVars;
  /**
   * Holds BIT_IS_LOCAL and BIT_USES_BOUND, set by setIsLocal and setUsesBound and reset to 0 by
   * clearSpecialCase.
   */
  private int specialCases;
  /**
   * Counter kept for callers through incrementPushCnt and setPushCnt; it starts at 0 and clone
   * copies it.
   */
  private int pushCnt;
  /**
   * Flag set by callers through setPushedToJoin; starts false and clone copies it.
   */
  private boolean pushedToJoin;
  
  /**
   * Joins the strings with the delimiter between them, not after the last. For example
   * {"a","b","c"} with ", " gives "a, b, c"; an empty array gives "".
   */
  protected static String concatStrArray(String[] strArr, String delimiter) {
    String         retStr;

    retStr = "";
    for (int i = 0; i < strArr.length; i++) {
      if (i > 0) {
        retStr += delimiter + strArr[i];
      }
      else {
        retStr += strArr[i];
      }
    }
    
    return retStr;    
  }
 
  /*
   * Returns the *_NODE type of a filter expression node, or -1 if the
   * node type is not known.
   */
  protected static int getNodeRetType(SimpleNode node, Map<String, String> builtInFuncMap) {
    // Stays -1 for node ids not listed below, such as comparison operators, function calls and
    // built-ins whose map type is none of the three FUNC_ values.
    int retVal = -1;
    
    
    switch  (node.id) {
    //Boolean special node, OR, AND and comparison expressions
    case -1:
    case sparqlParseTreeConstants.JJTCONDITIONALOREXPRESSION:
    case sparqlParseTreeConstants.JJTCONDITIONALANDEXPRESSION:
    case sparqlParseTreeConstants.JJTRELATIONALEXPRESSION:
      retVal = BOOLEAN_NODE;
      break;
    //Additive and multiplicative expressions
    case sparqlParseTreeConstants.JJTADDITIVEEXPRESSION:
    case sparqlParseTreeConstants.JJTMULTIPLICATIVEEXPRESSION:
      retVal = NUMERIC_NODE;
      break;
    //Additive and multiplicative operators
    case sparqlParseTreeConstants.JJTADDITIVEOPERATOR:
    case sparqlParseTreeConstants.JJTMULTIPLICATIVEOPERATOR:
      retVal = NUMERIC_OP_NODE;
      break;
    //Unary expression
    case sparqlParseTreeConstants.JJTUNARYEXPRESSION:
      // Child 0 of a unary expression must be an ASTUnaryOperator; "!" makes it boolean, any other
      // operator ("+" or "-") makes it numeric.
      ASTUnaryOperator op = (ASTUnaryOperator) node.jjtGetChild(0);
      if (op.name.equals("!")) {
        retVal = BOOLEAN_NODE;
      } else {
        retVal = NUMERIC_NODE;
      }
      break;
    //Built-in call
    case sparqlParseTreeConstants.JJTBUILTINCALL:
      ASTBuiltInCall bicall = (ASTBuiltInCall) node;
      String funcName = bicall.name;
      
      // Every built-in name that reaches this point must have an entry in builtInFuncMap, since
      // the looked-up type is dereferenced at once.
      String type = builtInFuncMap.get(funcName);
      if (type.equals(FUNC_BOOLEAN)) {
        retVal = BOOLEAN_NODE;
      }
      else if (type.equals(FUNC_LITERAL)) {
        //STR and LANG returns a literal
        if (funcName.equals(STR_OP) || funcName.equals(LANG_OP)) {
          retVal = LIT_WRAPPED_NODE;
        }
        else {
          retVal = LIT_PLAIN_NODE;
        }
      }
      else if (type.equals(FUNC_URI)) {
        //DATATYPE returns a uri
        if (funcName.equals(DATATYPE_OP)) {
          retVal = URI_WRAPPED_NODE;
        }
        //URI returns a uri
        else {
          retVal = URI_NODE;
        }
      }
      break;
    //Boolean literal
    case sparqlParseTreeConstants.JJTBOOLEANLITERAL:
      retVal = BOOLEAN_CONST_NODE;
      break;
    //Triple atom
    case sparqlParseTreeConstants.JJTTRIPLEATOM:
      ASTTripleAtom atom = (ASTTripleAtom) node;
      // Atom type 0 is a variable and 1 a URI; any other value is a literal, classed first by
      // datatype, then by language tag, else as a plain constant.
      if (atom.type == 0) {
        retVal = VAR_NODE;
      } else if (atom.type == 1) {
        retVal = URI_NODE;
      //This is a literal
      } else {
        // A datatype wins over a language tag. For example "5"^^xsd:int goes through litFamily to
        // LIT_NUMERIC and so to LIT_NUMERIC_NODE.
        if (atom.litType != null) {
          int family = litFamily(atom.litType);
          switch(family) {
          case LIT_STRING:
            //This is a string literal
            retVal = LIT_STRING_NODE;
            break;
          case LIT_NUMERIC:
            retVal = LIT_NUMERIC_NODE;
            break;
          case LIT_BOOLEAN:
            retVal = LIT_BOOLEAN_NODE;
            break;
          case LIT_DATETIME:
            retVal = LIT_DATETIME_NODE;
            break;
          default:
            retVal = LIT_OTHER_NODE;
            break;
          }
        } else if (atom.litLang != null) {
          retVal = LIT_LANG_NODE;
        } else {
          retVal = CONST_LIT_PLAIN_NODE;
        }
      }
      break;
    }
    
    return retVal;
  }
  
  /*
   * Maps a node return type to the value family (VAL_*) used for comparisons.
   */
  protected static int getCompFamily(int nodeType) {
    // Folds node types into families so that, say, a STR() result (LIT_WRAPPED_NODE) and a string
    // constant (CONST_LIT_PLAIN_NODE) both become VAL_STRING. Types not listed, including -1 and
    // NUMERIC_OP_NODE, become VAL_OTHER.
    int retType = -1;
    
    switch(nodeType) {
    case BOOLEAN_NODE:
    case BOOLEAN_CONST_NODE:
    case LIT_BOOLEAN_NODE:
      retType = VAL_BOOLEAN;
      break;
    case URI_NODE:
    case URI_WRAPPED_NODE:
      retType = VAL_URI;
      break;
    case NUMERIC_NODE:
    case LIT_NUMERIC_NODE:
      retType = VAL_NUMERIC;
      break;
    case LIT_LANG_NODE:
      retType = VAL_LANG_LIT;
      break;
    case LIT_PLAIN_NODE:
    case LIT_WRAPPED_NODE:
    case LIT_STRING_NODE:
    case CONST_LIT_PLAIN_NODE:
      retType = VAL_STRING;
      break;
    case LIT_DATETIME_NODE:
      retType = VAL_DATETIME;
      break;
    case VAR_NODE:
      retType = VAL_VAR;
      break;
    case LIT_OTHER_NODE:
      retType = VAL_OTHER_LIT;
      break;
    default:
      retType = VAL_OTHER;
      break;
    }
    return retType;
  }
  
  protected static int litFamily(String typeStr) {
    int retVal = LIT_OTHER;
    boolean isXSD = typeStr.startsWith("http://www.w3.org/2001/XMLSchema#");
    
    if (isXSD) {
      // Compares only the local name after the namespace, which is case-sensitive, so "Integer"
      // falls to LIT_OTHER.
      typeStr = typeStr.substring("http://www.w3.org/2001/XMLSchema#".length());
    
      //XSD String types
      if (typeStr.equals("string")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("normalizedString")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("token")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("language")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("Name")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("NCName")) {
        retVal = LIT_STRING;
      } else if (typeStr.equals("NMTOKEN")) {
        retVal = LIT_STRING;
        //XSD Numeric datatypes
      } else if (typeStr.equals("double")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("float")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("decimal")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("integer")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("nonPositiveInteger")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("negativeInteger")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("long")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("int")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("short")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("byte")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("nonNegativeInteger")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("unsignedLong")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("unsignedInt")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("unsignedShort")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("unsignedByte")) {
        retVal = LIT_NUMERIC;
      } else if (typeStr.equals("positiveInteger")) {
        retVal = LIT_NUMERIC;
        //XSD Date datatypes
      } else if (typeStr.equals("date")) {
        retVal = LIT_DATETIME;//XSD date
      } else if (typeStr.equals("dateTime")) {
        retVal = LIT_DATETIME;//XSD dateTime
      } else if (typeStr.equals("time")) {
        // xsd:time stays LIT_OTHER and so only passes = and != in validateFilter, unlike date and
        // dateTime.
        retVal = LIT_OTHER;//XSD time
      } else if (typeStr.equals("boolean")) {
        retVal = LIT_BOOLEAN;//XSD boolean
      } else {
        retVal = LIT_OTHER;
      }
    } else {
      retVal = LIT_OTHER;
    }
    return retVal;
  }
  
  /**
   * extractVars must run here because vars is read by isValidForVars, getVars and toString; the
   * other state starts empty, zero or false.
   */
  public Filter (SimpleNode filterRoot) {
    this.filterRoot = filterRoot;
    this.extractVars();
    this.depVars = new HashSet<String>();
    this.specialCases = 0;
    this.pushCnt = 0;
    this.pushedToJoin = false;
  }
  
  public Object clone() throws CloneNotSupportedException {
    SimpleNode newFilter;
    Filter newFiltObj;
    
    // The copy is built on filterRoot.cloneSubTree(), and its constructor extracts vars again from
    // that tree rather than copying them.
    newFilter = (SimpleNode)filterRoot.cloneSubTree();
    newFiltObj = new Filter(newFilter);
    //Clone depVars - since it is a set of strings, this will be a deep clone
    for (String varName : this.getDepVars()) {
      newFiltObj.addDepVar(new String(varName));
    }
    // Flags, push count and join flag are copied after construction, which had set them to their
    // defaults.
    newFiltObj.setSpecialCase(this.getSpecialCaseFlags());
    newFiltObj.setPushCnt(this.getPushCnt());
    newFiltObj.setPushedToJoin(this.getPushedToJoin());
    return newFiltObj;
  }
  
  /**
   * Rebuilds vars as the names of all variable atoms (type 0) anywhere in the tree, using an
   * explicit stack instead of recursion; duplicates collapse in the set.
   */
  private void extractVars() {
    vars = new HashSet<String>();
    
    Stack<SimpleNode> workList = new Stack<SimpleNode>();
    SimpleNode curNode;
    workList.push(filterRoot);
    
    while (!workList.empty()) {
      curNode = workList.pop();
      
      
      // Atoms are recognised by runtime class name, so a subclass of ASTTripleAtom would not be
      // counted here.
      if (curNode.getClass().getName().equals("oracle.spatial.rdf.server.ASTTripleAtom")) {
        ASTTripleAtom currentAtom = (ASTTripleAtom)curNode;
        
        if (currentAtom.type == 0) {
          vars.add(currentAtom.name);
        }
      }
      
      //Add all children of current node to worklist
      for (int i = curNode.jjtGetNumChildren()-1; i >= 0; i--) {
        SimpleNode tmp = (SimpleNode)curNode.jjtGetChild(i);
        workList.push(tmp);
      }
    }
  }
  
  /**
   * Builds a readable dump of the tree, both flag bits, vars and depVars, one item per line; set
   * iteration order decides the order of names.
   */
  public String toString() {
    String retString = "";
    
    //Write out filter
    retString += "Filter: " + filterRoot.dumpToStr("") + "\n";
    //Write out if filter is local
    retString += "isLocal: " + ((specialCases & BIT_IS_LOCAL) > 0) + "\n";
    //Write out if filter uses BOUND function
    retString += "usesBound: " + ((specialCases & BIT_USES_BOUND) > 0) + "\n";
    //Write out filter's vars
    retString += "Vars:";
    for (String varName : vars) {
      retString += " " + varName;
    }
    retString += "\n";
    retString += "Dependent Vars:";
    for (String varName : depVars) {
      retString += " " + varName;
    }
    retString += "\n";
    return retString;
  }

  /**
   * Sets BIT_IS_LOCAL only when every variable atom in the tree is in optVars; a filter with no
   * variables counts as local. It never clears the bit.
   */
  public void setIsLocal(Set<String> optVars) {
    //Locality is only set to true if all variables used in this filter
    //are in the given set
    boolean isLocal = true;
    
    Stack<SimpleNode> workList = new Stack<SimpleNode>();
    SimpleNode curNode;
    
    workList.push(filterRoot);
    
    // The walk stops at the first variable missing from optVars, since one such variable settles
    // the result.
    while (!workList.empty() && isLocal) {
      curNode = workList.pop();
      
      
      if (curNode.getClass().getName().equals("oracle.spatial.rdf.server.ASTTripleAtom")) {
        ASTTripleAtom currentAtom = (ASTTripleAtom)curNode;
        
        if (currentAtom.type == 0) {
          if (!optVars.contains(currentAtom.name)) {
            isLocal = false;
          }
        }
      }
      //Add all children of current node to worklist
      for (int i = curNode.jjtGetNumChildren()-1; i >= 0; i--) {
        SimpleNode tmp = (SimpleNode)curNode.jjtGetChild(i);
        workList.push(tmp);
      }
    }
    if (isLocal) {
      this.setSpecialCase(Filter.BIT_IS_LOCAL);
    }
  }
  
  //Finds out if filter uses BOUND
  public void setUsesBound () {
    // Sets BIT_USES_BOUND when any built-in call in the tree is named BOUND, stopping at the first
    // found; like setIsLocal it never clears the bit.
    Stack<SimpleNode> workList;
    SimpleNode curNode;
    boolean usesBound = false;
    workList = new Stack<SimpleNode>();
    workList.push(filterRoot);
    
    while (!workList.empty() && !usesBound) {
      curNode = workList.pop();
      
      //Found 'BOUND'
      if (curNode.id == sparqlParseTreeConstants.JJTBUILTINCALL) {
        ASTBuiltInCall filtCall = (ASTBuiltInCall) curNode;
        if (filtCall.name.equals(Filter.BOUND_OP)) {
          usesBound = true;
        }
      }
      //Add all children of current node to worklist
      for (int i = curNode.jjtGetNumChildren()-1; i >= 0; i--) {
        SimpleNode tmp = (SimpleNode)curNode.jjtGetChild(i);
        workList.push(tmp);
      }
    }
    if (usesBound) {
      this.setSpecialCase(Filter.BIT_USES_BOUND);
    }
  }
    
  public String toSQL(Map<String, String> subvarSQL, Map<String, String> builtInFuncMap) {
    // The whole tree is translated first, then wrapped in its effective boolean value, so a bare
    // filter such as a single variable or number still becomes a true/false SQL condition.
    return getEBVSQL(filterRoot, filterToSQL(filterRoot, subvarSQL, builtInFuncMap), builtInFuncMap);
  }
  
  /**
   * Walks every node and throws TypeException at the first rule broken; nothing is changed. It
   * checks arithmetic operands, comparison shapes and families, dateTime literal format, URI
   * inputs to LANG, LANGMATCHES, DATATYPE and REGEX, and REGEX flags.
   */
  public void validateFilter(Map<String, String> builtInFuncMap) throws TypeException {
    Stack<SimpleNode> workList = new Stack<SimpleNode>();
    SimpleNode curNode;
    
    workList.push(filterRoot);
    
    while (!workList.empty()) {
      curNode = workList.pop();
      
      // A break from the switch still falls through to pushing the node's children, so nested
      // expressions are checked too.
      switch (curNode.id) {
      
      //User-defined function calls
      case sparqlParseTreeConstants.JJTFUNCTIONCALL:
      case sparqlParseTreeConstants.JJTIRIREFORFUNCTION:
        throw new TypeException("Use of user-defined functions in SPARQL filter expressions is not yet supported");
      //Additive and multiplicative expressions
      case sparqlParseTreeConstants.JJTADDITIVEEXPRESSION:
      case sparqlParseTreeConstants.JJTMULTIPLICATIVEEXPRESSION:
        //Make sure all arguments to Additive and Multiplicative expressions are numeric
        for (int i = 0; i < curNode.jjtGetNumChildren(); i++) {
          SimpleNode child = (SimpleNode) curNode.jjtGetChild(i);
          int retType = getNodeRetType(child, builtInFuncMap);
          if (retType != NUMERIC_NODE 
          &&  retType != LIT_NUMERIC_NODE
          &&  retType != NUMERIC_OP_NODE
          &&  retType != VAR_NODE) {
            throw new TypeException("Cannot add or multiply non-numeric values inside a SPARQL filter expression");
          }
        }
        break;
      //Unary expression
      case sparqlParseTreeConstants.JJTUNARYEXPRESSION:
        // A unary expression must have exactly an operator and one operand.
        if (curNode.jjtGetNumChildren() == 2) {
          //Filter out logical negation statements (e.g. !(expression))
          SimpleNode op = (SimpleNode)curNode.jjtGetChild(0);
          if ( ((ASTUnaryOperator)op).name.equals("!") ) {
            // For "!" the operand is not type-checked here; its own subtree is still visited.
            break;
          }
          //Make sure applicable arguments to Unary Operator are numeric
          SimpleNode child = (SimpleNode) curNode.jjtGetChild(1);
          int retType = getNodeRetType(child, builtInFuncMap);
          if (retType != NUMERIC_NODE && retType != LIT_NUMERIC_NODE && retType != VAR_NODE) {
            throw new TypeException("Cannot use unary operators \"+\", \"-\" with non-numeric values");
          }
        } else {
          //Application of unary operator to more than one expression
          throw new TypeException("Cannot apply unary operator to more than one expression");
        }
        break; 
      //Comparison expression
      case sparqlParseTreeConstants.JJTRELATIONALEXPRESSION:
        //Make sure comparisons have left and right side (comparison operator is child 1)
        if (curNode.jjtGetNumChildren() != 3) {
          throw new TypeException("Cannot directly compare more than two values in a SPARQL filter expression");
        }
        SimpleNode     firstChild, secondChild;
        ASTComparisonOperator compOp;
        
        firstChild = (SimpleNode) curNode.jjtGetChild(0);
        compOp = (ASTComparisonOperator) curNode.jjtGetChild(1);
        secondChild = (SimpleNode) curNode.jjtGetChild(2);
        
        int firstChildRetType, secondChildRetType;
        int firstChildFamily, secondChildFamily;
        
        //Get first child type and family
        firstChildRetType = getNodeRetType(firstChild, builtInFuncMap);
        firstChildFamily = getCompFamily(firstChildRetType);
        //Get second child type and family
        secondChildRetType = getNodeRetType(secondChild, builtInFuncMap);
        secondChildFamily = getCompFamily(secondChildRetType);
        
        //Neither first child nor second child is a var
        if (firstChildRetType != VAR_NODE && secondChildRetType != VAR_NODE) {
          //Two literals of different families, error
          if (firstChildFamily != secondChildFamily) {
            throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
          }
          //Two literals of different datatypes, error
          if (firstChildFamily == VAL_OTHER_LIT) {
            // VAL_OTHER_LIT comes only from LIT_OTHER_NODE, which only triple atoms produce, so
            // both casts hold once the families match; the datatype strings must then be equal.
            ASTTripleAtom atomA =  (ASTTripleAtom) firstChild;
            ASTTripleAtom atomB =  (ASTTripleAtom) secondChild;
            if (!atomA.litType.equals(atomB.litType)) {
              throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
            }
          }
          //Only equality comparison works for these families
          if (!compOp.name.equals("=") && !compOp.name.equals("!=")) {
            // URIs, other-typed and language-tagged literals, and unclassified nodes may only be
            // compared with = or !=.
            if (firstChildFamily == VAL_URI 
            ||  firstChildFamily == VAL_OTHER 
            ||  firstChildFamily == VAL_OTHER_LIT
            ||  firstChildFamily == VAL_LANG_LIT) {
              throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
            }
          }
        } else {
          // With a variable on one side, the ordering test uses the other side's family; when both
          // are variables the first family is VAL_VAR, which passes every operator.
          int checkFam;
          //If only the first child is a var, check the family of the second
          if (firstChildRetType == VAR_NODE && secondChildRetType != VAR_NODE) {
            checkFam = secondChildFamily;
          } else {
            checkFam = firstChildFamily;
          }
          if (!compOp.name.equals("=") && !compOp.name.equals("!=")) {
            if (checkFam == VAL_URI 
            ||  checkFam == VAL_OTHER 
            ||  checkFam == VAL_OTHER_LIT
            ||  checkFam == VAL_LANG_LIT) {
              throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
            }
          }
        }
        break;
      //Triple atom
      case sparqlParseTreeConstants.JJTTRIPLEATOM:
        //If XSD:dateTime, verify value is valid format
        ASTTripleAtom atomNode = (ASTTripleAtom) curNode;
        // Only xsd:date and xsd:dateTime literals are checked; xsd:time is LIT_OTHER and skipped.
        if (atomNode.litType != null && litFamily(atomNode.litType) == LIT_DATETIME) {
          //Verify that string is valid date (2003-12-11), 
          //dateTime (2003-12-11T18:57:00), or dateTime + time zone (+05:30)
          String regex = "(-)?\\d\\d\\d\\d-\\d\\d-\\d\\d(T\\d\\d:\\d\\d:\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)?)?";
          // The pattern allows an optional leading minus, a date, an optional time and an optional
          // Z or +hh:mm zone. For example "2003-12-11T18:57:00+05:30" matches, while
          // "2003-12-11T18:57" does not, because seconds are required once a time is given.
          if (!atomNode.name.matches(regex)) {
            throw new TypeException("Invalid date/dateTime String");
          }
        }
        break;
      //Built-in call
      case sparqlParseTreeConstants.JJTBUILTINCALL:
        ASTBuiltInCall bicallNode = (ASTBuiltInCall) curNode;
        
        //LANGMATCHES(), LANG(), and DATATYPE() can't take URIs as inputs
        if ( bicallNode.name.equals(Filter.LANGMATCHES_OP) || bicallNode.name.equals(Filter.LANG_OP)   ||
             bicallNode.name.equals(Filter.DATATYPE_OP) ) {
          // Every argument is checked, and a URI constant or DATATYPE() result is rejected.
          for (int i = 0; i < bicallNode.jjtGetNumChildren(); i++) {
            int retType;
            SimpleNode child = (SimpleNode) bicallNode.jjtGetChild(i);
            retType = getNodeRetType(child, builtInFuncMap);
            if (retType == URI_NODE || retType == URI_WRAPPED_NODE) {
              throw new TypeException("Cannot use a URI as input to the following SPARQL built-ins:" +
                                      " langMatches(), LANG(), DATATYPE()");
            }
          }
        }
        
        //REGEX() can't take a URI as input
        if (bicallNode.name.equals(Filter.REGEX_OP)) {
          //Check if the first and second arguments to regex function are a URI
          for (int i = 0; i < 2; i++) {
            // Reads children 0 and 1 directly, so REGEX must have at least the text and pattern
            // arguments.
            int retType;
            SimpleNode child = (SimpleNode) bicallNode.jjtGetChild(i);
            retType = getNodeRetType(child, builtInFuncMap);
            if (retType == URI_NODE || retType == URI_WRAPPED_NODE) {
              throw new TypeException("Cannot use a URI as input to the REGEX() SPARQL built-in");
            }
          }
          //Check for valid regex flags
          if (bicallNode.jjtGetNumChildren() > 2) {
            // The flag argument must be a plain constant with no type or language, so a variable
            // or expression is rejected.
            SimpleNode flagChild = (SimpleNode) bicallNode.jjtGetChild(2);
            if (getNodeRetType(flagChild, builtInFuncMap) != Filter.CONST_LIT_PLAIN_NODE) { 
              throw new TypeException("Flag parameter for REGEX must be a constant literal");
            } else {
              ASTTripleAtom flagChildAtom = (ASTTripleAtom)flagChild;
              // Each character must be s, m, i or x; duplicates pass, and an empty flag string
              // passes with no flags.
              char[] flags = (flagChildAtom.name).toCharArray();
              for (int j = 0; j < flags.length; j++) {
                //For valid flags, do nothing
                if (    flags[j] == 's' 
                    ||  flags[j] == 'm' 
                    ||  flags[j] == 'i' 
                    ||  flags[j] == 'x') {}
                
                //Invalid flag
                else {
                  throw new TypeException(flags[j] + " is not a valid REGEX flag");
                }
              }
            }
          }
        }
        break;
      }
      
      //Add all children of current node to worklist
      for (int i = curNode.jjtGetNumChildren()-1; i >= 0; i--) {
        SimpleNode tmp = (SimpleNode)curNode.jjtGetChild(i);
        workList.push(tmp);
      }
    }
  }
  
  /**
   * Post-order translation: every child is translated first into childSQLs, then this node
   * combines them by its id. Variables are replaced through subvarSQL, which maps a variable name
   * to a table alias or subquery column prefix. Built-ins go to getSQLforBuiltIn, and nodes not
   * listed give "".
   */
  public String filterToSQL(SimpleNode curNode, Map<String, String> subvarSQL, Map<String, String> builtInFuncMap) {
    
    //If this node is a VAR_TYPE atom, then return its SQL.
    //Otherwise build the SQL of this node from the SQL of its children.
    
    String currSQL = "";
    String[] childSQLs = new String[0];
    
    //Check to see if it has children and process them recursively
    if (curNode.jjtGetNumChildren() > 0) {
      // The array keeps the child order, so childSQLs[i] always matches jjtGetChild(i) in the
      // cases below.
      childSQLs = new String[curNode.jjtGetNumChildren()];
      //Recursively process children
      for (int i = 0; i < childSQLs.length; i++) {
        childSQLs[i] = filterToSQL((SimpleNode)curNode.jjtGetChild(i), subvarSQL, builtInFuncMap);
      }
    }
    
    
    SimpleNode leftNode, rightNode;
    int leftRetType, rightRetType, useType;
    switch(curNode.id) {
    //Boolean special node
    case -1:
      // The special node is emitted as its name and its children's SQL is not used.
      currSQL += ((ASTBooleanSpecialNode)curNode).name;
      break;
      
    //Boolean literal
    case sparqlParseTreeConstants.JJTBOOLEANLITERAL:
      // Boolean literals become the SQL strings 'true' or 'false', not SQL booleans; getEBVSQL
      // later compares them with 'true'.
      if (((ASTBooleanLiteral)curNode).name.equalsIgnoreCase("TRUE")) {
        currSQL += "\'true\'";
      } else {
        currSQL += "\'false\'";
      }
      break;
      
    //User-defined function calls
    case sparqlParseTreeConstants.JJTFUNCTIONCALL:
    case sparqlParseTreeConstants.JJTIRIREFORFUNCTION:
      // validateFilter rejects these nodes; here their children's SQL is simply joined with
      // spaces.
      currSQL = concatStrArray(childSQLs, " ");
      break;
    //OR expression
    case sparqlParseTreeConstants.JJTCONDITIONALOREXPRESSION:
      //Parenthesize children and concat them with 'OR'
      currSQL += "(";
      
      // Each operand passes through getEBVSQL, so non-boolean operands become conditions. For
      // example ?a || 3 gives (((EBV of a)) OR (((3) != 0))).
      for (int i = 0; i < childSQLs.length; i++) {
        SimpleNode child = (SimpleNode) curNode.jjtGetChild(i);
        if (i > 0) {
          currSQL += " OR (" + getEBVSQL(child, childSQLs[i], builtInFuncMap) + ")";
        }
        else {
          currSQL += "(" + getEBVSQL(child, childSQLs[i], builtInFuncMap) + ")";
        }
      }
      currSQL += ")";
      break;
      
    //AND expression
    case sparqlParseTreeConstants.JJTCONDITIONALANDEXPRESSION:
      //Parenthesize children and concat them with 
      //'AND' (keyword) operator (e.g. ((?a) AND (?b))
      
      for (int i = 0; i < childSQLs.length; i++) {
        // Unlike OR, the AND chain gets no outer parentheses; each operand is parenthesised and
        // EBV-wrapped.
        SimpleNode child = (SimpleNode) curNode.jjtGetChild(i);
        if (i > 0) {
          currSQL += " AND (" + getEBVSQL(child, childSQLs[i], builtInFuncMap) + ")";
        }
        else {
          currSQL += "(" + getEBVSQL(child, childSQLs[i], builtInFuncMap) + ")";
        }
      }
      break;
      
    //Comparison expression
    case sparqlParseTreeConstants.JJTRELATIONALEXPRESSION:
      //The middle child is the operator (=, !=, <, > ...)
      if (curNode.jjtGetNumChildren() == 3) {
        // childSQLs[1] is the operator text emitted by the comparison-operator case. A node
        // without three children leaves currSQL empty; validateFilter rejects that shape.
        leftNode = (SimpleNode) curNode.jjtGetChild(0);
        rightNode = (SimpleNode) curNode.jjtGetChild(2);
        
        leftRetType = getNodeRetType(leftNode, builtInFuncMap);
        rightRetType = getNodeRetType(rightNode, builtInFuncMap);
        
        //If both are vars, compare value ids for = and !=
        if (leftRetType == VAR_NODE && rightRetType == VAR_NODE) {
          // Two variables compared with = or != are matched on value ids, so the same stored value
          // is equal without decoding; other operators go through buildFuncCompStr.
          if (childSQLs[1].equals("=") || childSQLs[1].equals("!=")) {
            
            String leftSQL = "";
            String rightSQL = "";
            
            // A subquery column alias takes the $rdfvid suffix; a table alias takes the value_id
            // column. For example "R.x" gives R.x$rdfvid and "T0" gives T0.value_id.
            if (isSubQAlias(childSQLs[0])) {
              leftSQL = childSQLs[0] + "$rdfvid";
            } else {
              leftSQL = childSQLs[0] + ".value_id";
            }
            if (isSubQAlias(childSQLs[2])) {
              rightSQL = childSQLs[2] + "$rdfvid";
            } else {
              rightSQL = childSQLs[2] + ".value_id";
            }
            currSQL = "(" + leftSQL + " " + childSQLs[1] + " " + rightSQL + ")";
          } else {
            currSQL = buildFuncCompStr(childSQLs[0], childSQLs[1], childSQLs[2]);
          }
        }
        else {
          
          //If left is var, use the family of the right
          useType = (leftRetType != VAR_NODE) ? getCompFamily(leftRetType) : getCompFamily(rightRetType);
          
          // Both sides are converted to the family of the non-variable side. For example ?x < 5
          // takes VAL_NUMERIC from the literal, turning ?x into sem_apis.getV$NumericVal(...) and
          // 5 into to_number(5).
          String leftExprVal = getRelExprVal(leftNode, childSQLs[0], builtInFuncMap, useType);
          String rightExprVal = getRelExprVal(rightNode, childSQLs[2], builtInFuncMap, useType);
          currSQL = "(" + leftExprVal + " " + childSQLs[1] + " " + rightExprVal + ")";
          //If the comparison yields NULL, != with a var is treated as true
          if (childSQLs[1].equals("!=") && 
             (leftRetType == VAR_NODE || rightRetType == VAR_NODE) && 
              (useType == VAL_NUMERIC || useType == VAL_DATETIME  || useType == VAL_STRING || useType == VAL_BOOLEAN)) {
            // With a variable and !=, an unknown (NULL) comparison is turned into true: when c
            // then 1, when not c then 0, else 1, compared to 1. So ?x != 5 holds when ?x has no
            // numeric value.
            currSQL =  "((case when " + currSQL + " then 1\n " +
                       "when not " + currSQL + " then 0\n " +
                       "else 1 end) = 1)";
          }
        }
      }
      break;
      
    //Additive expression
    case sparqlParseTreeConstants.JJTADDITIVEEXPRESSION:
      //Loop through children and convert all VAR nodes to numeric values
      for (int i = 0; i < childSQLs.length; i++) {
        if (getNodeRetType((SimpleNode)curNode.jjtGetChild(i), builtInFuncMap) == VAR_NODE) {
          // Variable operands are converted with sem_apis.getV$NumericVal over their type, literal
          // type and prefix columns, using $-suffixed names for subquery aliases. For example T1
          // gives getV$NumericVal(T1.value_type, T1.literal_type, T1.vname_prefix).
          if (isSubQAlias(childSQLs[i])) {
            childSQLs[i] = "sem_apis.getV$NumericVal(" + childSQLs[i] + "$rdfvtyp, " + 
                                                         childSQLs[i] + "$rdfltyp, " + 
                                                         childSQLs[i] + "$_prefix)"; 
          } else {
            childSQLs[i] = "sem_apis.getV$NumericVal(" + childSQLs[i] + ".value_type, " + 
                                                         childSQLs[i] + ".literal_type, " + 
                                                         childSQLs[i] + ".vname_prefix)";
          }
        }
      }
      
      //Always enclose the expression in parenthesis
      currSQL = "(" + childSQLs[0];
      for (int i = 1; i < childSQLs.length; i++) {
        // Operator children sit between operands, so a + is inserted only between two
        // adjacent operands. For example, children ?x, 3 give (x + 3), while ?x, -, 3 give (x -
        // 3).
        int prevNodeType = ((SimpleNode)curNode.jjtGetChild(i-1)).id;
        int currNodeType = ((SimpleNode)curNode.jjtGetChild(i)).id;
        //If either of prev or curr is an additive operator, no '+' is needed
        if ( prevNodeType == sparqlParseTreeConstants.JJTADDITIVEOPERATOR   ||
             currNodeType == sparqlParseTreeConstants.JJTADDITIVEOPERATOR) {
          currSQL += " " + childSQLs[i];
        }
        else {
          currSQL += " + " + childSQLs[i];
        }
      }
      currSQL += ")";
      break;
    //Multiplicative expression
    case sparqlParseTreeConstants.JJTMULTIPLICATIVEEXPRESSION:
      //Loop through children and convert all VAR nodes to numeric values
      for (int i = 0; i < childSQLs.length; i++) {
        // Variable operands are converted as in the additive case. Multiplicative children already
        // alternate operand and operator, so joining with spaces gives, for example, (x * 2).
        if (getNodeRetType((SimpleNode)curNode.jjtGetChild(i), builtInFuncMap) == VAR_NODE) {
          if (isSubQAlias(childSQLs[i])) {
            childSQLs[i] = "sem_apis.getV$NumericVal(" + childSQLs[i] + "$rdfvtyp, " + 
                                                         childSQLs[i] + "$rdfltyp, " + 
                                                         childSQLs[i] + "$_prefix)"; 
          } else {
            childSQLs[i] = "sem_apis.getV$NumericVal(" + childSQLs[i] + ".value_type, " + 
                                                         childSQLs[i] + ".literal_type, " + 
                                                         childSQLs[i] + ".vname_prefix)";
          }
        }
      }
      //Always enclose the expression in parenthesis
      currSQL = "(" + concatStrArray(childSQLs, " ") + ")";
      break;
    //Unary expression
    case sparqlParseTreeConstants.JJTUNARYEXPRESSION:
      //Unary expression = [unary op] [expression]
      if (curNode.jjtGetNumChildren() == 2) {
        // The expression's own type comes from its operator: "!" gives BOOLEAN_NODE and "+" or "-"
        // NUMERIC_NODE.
        int exprRetType = getNodeRetType(curNode, builtInFuncMap);
        rightNode = (SimpleNode) curNode.jjtGetChild(1);
        rightRetType = getNodeRetType(rightNode, builtInFuncMap);
        // For "!" the operand is reduced to its effective boolean value; for a numeric sign on a
        // variable it is converted to a number. A numeric constant is left as it is.
        if (exprRetType == BOOLEAN_NODE) {
          //Only treat the right hand side as EBV
          childSQLs[1] = getEBVSQL(rightNode, childSQLs[1], builtInFuncMap);
        }
        else if (exprRetType == NUMERIC_NODE && rightRetType == VAR_NODE) {
          if (isSubQAlias(childSQLs[1])) {
            childSQLs[1] = "sem_apis.getV$NumericVal(" + childSQLs[1] + "$rdfvtyp, " + childSQLs[1] + "$rdfltyp, " + childSQLs[1] + "$_prefix)";
          } else {
            childSQLs[1] = "sem_apis.getV$NumericVal(" + childSQLs[1] + ".value_type, " + childSQLs[1] + ".literal_type, " + childSQLs[1] + ".vname_prefix)";
          }
        }
        // Operator SQL followed by the parenthesised operand, e.g. NOT(…) or -(…).
        currSQL = childSQLs[0] + "(" + childSQLs[1] + ")";
      }
      break;
    //Unary operator
    case sparqlParseTreeConstants.JJTUNARYOPERATOR:
      if (((ASTUnaryOperator)curNode).name.equals("!")) {
        // SPARQL "!" becomes the SQL keyword NOT.
        currSQL += "NOT";
      }
      //Operator is not !, but minus or plus    e.g. -3+4    
      else {
        currSQL += ((ASTUnaryOperator)curNode).name;
      }
      break;
      
    //Comparison operator
    case sparqlParseTreeConstants.JJTCOMPARISONOPERATOR:
      currSQL += ((ASTComparisonOperator)curNode).name;
      break;
    //Additive operator
    case sparqlParseTreeConstants.JJTADDITIVEOPERATOR:
      currSQL += ((ASTAdditiveOperator)curNode).name;
      break;
    //Multiplicative operator
    case sparqlParseTreeConstants.JJTMULTIPLICATIVEOPERATOR:
      currSQL += ((ASTMultiplicativeOperator)curNode).name;
      break;
    //Built-in call
    case sparqlParseTreeConstants.JJTBUILTINCALL:
      currSQL = getSQLforBuiltIn((ASTBuiltInCall) curNode, childSQLs, builtInFuncMap);
      break;
    //Triple atom
    case sparqlParseTreeConstants.JJTTRIPLEATOM:
      //If the current atom is a Var, then look it up in the var map
      ASTTripleAtom tripleAtom = (ASTTripleAtom) curNode;
      // Variables become their SQL from subvarSQL; any other atom becomes a quoted SQL string,
      // except numbers that are safe to write bare.
      int atomRetType = getNodeRetType(curNode, builtInFuncMap);
      switch (atomRetType) {
      case VAR_NODE:
        currSQL += subvarSQL.get(tripleAtom.name);
        break;
      case LIT_NUMERIC_NODE:
        // Only plain decimal or scientific forms are written bare. For example "42", "-3.5" and
        // ".5e2" are unquoted, while "0x1F" is quoted with its single quotes doubled.
        if (tripleAtom.name.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
          currSQL += tripleAtom.name;
        } else {
          currSQL += "\'" + escapeSQLQuotes(tripleAtom.name) + "\'";
        }
        break;
      default:
        currSQL += "\'" + escapeSQLQuotes(tripleAtom.name) + "\'";
        break;
      }
      
      break;
    }
    
    return currSQL;
  }
  
  /**
   * Translates one built-in call from its children's already-built SQL, choosing per argument
   * type. The childSQLs array is modified in place. Names with no branch, or calls with an
   * unexpected argument count, give the children joined with spaces or, for LANGMATCHES and
   * SAMETERM, an empty string.
   */
  public String getSQLforBuiltIn(ASTBuiltInCall bicall, String[] childSQLs, Map<String, String> builtInFuncMap) {
    String funcName = "";
    int retType = 0;
    String retSQL = "";
    funcName = bicall.name;
    //STR()
    if (funcName.equals(Filter.STR_OP)) {
      // STR brings every argument to a double-quoted string form, so comparisons against wrapped
      // literals line up.
      for (int i = 0; i < childSQLs.length; i++) {
        SimpleNode curNode = (SimpleNode)bicall.jjtGetChild(i);
        retType = getNodeRetType(curNode, builtInFuncMap);
        switch(retType) {
        //Don't wrap LIT_WRAPPED_NODE (already wrapped):
        case LIT_WRAPPED_NODE:
          break;
        //Literal constants need wrapping
        case LIT_STRING_NODE:
        case LIT_NUMERIC_NODE:
        case LIT_BOOLEAN_NODE:
        case LIT_DATETIME_NODE:
        case LIT_OTHER_NODE:
        case LIT_LANG_NODE:
        case CONST_LIT_PLAIN_NODE:
          // Constants are never NULL, so they are wrapped without the NVL2 guard. For example
          // 'abc' becomes '"' || to_char('abc') || '"'.
          childSQLs[i] = wrapSQLforLit(childSQLs[i], null, null, false);
          break;
        //Enclose Boolean expressions with case
        case BOOLEAN_NODE:
          // A boolean expression becomes "true" or "false" in double quotes, or NULL when it is
          // unknown.
          childSQLs[i] = wrapSQLforBooleanPL(childSQLs[i]);
          break;
        //Strip the enclosing <> of a URI and wrap it
        case URI_WRAPPED_NODE:
          // The angle brackets of a DATATYPE() result are removed before the text is quoted, so
          // <T> becomes "T".
          childSQLs[i] = stripEnclosingChars(childSQLs[i]);
          childSQLs[i] = wrapSQLforLit(childSQLs[i], null, null, true);
          break;
        case VAR_NODE:
          // Variables go through getStrVarSQL, which reads the column set indicated by the alias
          // form.
          childSQLs[i] = getStrVarSQL(childSQLs[i]);
          break;
        default:
          childSQLs[i] = wrapSQLforLit(childSQLs[i], null, null, true);
          break;
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    //LANG()
    else if (funcName.equals(Filter.LANG_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // The single argument is replaced by its language SQL from getLangSQL.
        childSQLs[0] = getLangSQL(bicall, childSQLs[0], 0, builtInFuncMap);
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    //LANGMATCHES()
    else if (funcName.equals(Filter.LANGMATCHES_OP)) {
      if (bicall.jjtGetNumChildren() == 2) {
        // Both arguments are reduced to language SQL and compared with plain equality, so the
        // match is exact string equality.
        retSQL += "(" + getLangSQL(bicall, childSQLs[0], 0, builtInFuncMap) + " = " + getLangSQL(bicall, childSQLs[1], 1, builtInFuncMap) + ")";
      }
    }
    //DATATYPE() 
    else if (funcName.equals(Filter.DATATYPE_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // DATATYPE gives the datatype as a '<uri>' string: constants from their own datatype,
        // variables through sem_apis.getV$DatatypeVal, and expressions only when they are
        // non-NULL.
        SimpleNode childNode = (SimpleNode) bicall.jjtGetChild(0);
        int      childType = getNodeRetType(childNode, builtInFuncMap);
        
        switch (childType) {
        //Datatype
        case LIT_NUMERIC_NODE:
        case LIT_STRING_NODE:
        case LIT_BOOLEAN_NODE:
        case LIT_OTHER_NODE:
        case LIT_DATETIME_NODE:
          ASTTripleAtom atom = (ASTTripleAtom)childNode;
          childSQLs[0] = "'<" + escapeSQLQuotes(atom.litType) + ">'";
          break;
        case CONST_LIT_PLAIN_NODE:
          childSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#string>'";
          break;
        case BOOLEAN_CONST_NODE:
          childSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#boolean>'";
          break;
        case VAR_NODE:
          if (isSubQAlias(childSQLs[0])) {
            childSQLs[0] = "sem_apis.getV$DatatypeVal(" + childSQLs[0] + "$rdfvtyp, " + childSQLs[0] + "$rdfltyp)";
          } else {
            childSQLs[0] = "sem_apis.getV$DatatypeVal(" + childSQLs[0] + ".value_type, " + childSQLs[0] + ".literal_type)";
          }
          break;
        case LIT_LANG_NODE:
          childSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#string>'";
          break;
        case BOOLEAN_NODE:
          // A boolean expression yields the xsd:boolean type only when it is true or false; when
          // it is unknown the result is NULL.
          childSQLs[0] = "NVL((case when((" + childSQLs[0] + ") OR (NOT(" + childSQLs[0] + "))) " +
                         "then '<http://www.w3.org/2001/XMLSchema#boolean>' " +
                         "else NULL end), NULL)";
          break;
        case NUMERIC_NODE:
          // Numeric expressions are reported as xsd:decimal whenever they are non-NULL.
          childSQLs[0] = "NVL2(" + childSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#decimal>', NULL)";
          break;
        case LIT_WRAPPED_NODE:
        case LIT_PLAIN_NODE:
          childSQLs[0] = "NVL2(" + childSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#string>', NULL)";
          break;
        default:
          break;
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    else if (funcName.equals(Filter.BOUND_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // BOUND tests variables by a non-NULL value id, expressions by being non-NULL, and treats
        // every other argument as bound.
        SimpleNode childNode = (SimpleNode) bicall.jjtGetChild(0);
        int childType = getNodeRetType(childNode, builtInFuncMap);
        
        switch (childType) {
        case VAR_NODE:
          if (this.isSubQAlias(childSQLs[0])) {
            // Subquery aliases use the upper-case $RDFVID suffix, and table aliases the VALUE_ID
            // column.
            childSQLs[0] = "(" + childSQLs[0] + "$RDFVID IS NOT NULL)";
          } else {
            childSQLs[0] = "(" + childSQLs[0] + ".VALUE_ID IS NOT NULL)";
          }
          break;
        case NUMERIC_NODE:
        case URI_NODE:
        case URI_WRAPPED_NODE:
        case LIT_WRAPPED_NODE:
        case LIT_PLAIN_NODE:
          // NVL2 turns a non-NULL value into 1, so the result holds exactly when the expression
          // has a value.
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 1, 0) = 1)";
          break;
        // A boolean expression counts as bound when it evaluates to true or false, and not when it
        // is unknown.
        case BOOLEAN_NODE:
          childSQLs[0] = "((case when((" + childSQLs[0] + ") OR (NOT(" + childSQLs[0] + "))) " +
                         "then 1 " +
                         "else 0 end) = 1)";
          break;
        default:
          //Constants are always bound
          childSQLs[0] = "(1 = 1)";
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    //SAMETERM()
    else if (funcName.equals(Filter.SAMETERM_OP)) {
      if (bicall.jjtGetNumChildren() == 2) {
        // SAMETERM on two variables compares value ids directly; otherwise both sides are rendered
        // as RDF term strings by getSameTermVal and compared as text.
        SimpleNode leftChild = (SimpleNode) bicall.jjtGetChild(0);
        SimpleNode rightChild = (SimpleNode) bicall.jjtGetChild(1);
        
        int leftChildType = getNodeRetType(leftChild, builtInFuncMap);
        
        int rightChildType = getNodeRetType(rightChild, builtInFuncMap);
        // Both are variables, so the comparison is on value ids, as for = between two variables.
        if ( leftChildType == VAR_NODE && 
             rightChildType == VAR_NODE) {
          String sql = "(";
          if (isSubQAlias(childSQLs[0])) {
            sql += childSQLs[0] + "$RDFVID = ";
          } else {
            sql += childSQLs[0] + ".VALUE_ID = ";
          }
          if (isSubQAlias(childSQLs[1])) {
            sql += childSQLs[1] + "$RDFVID)";
          } else {
            sql += childSQLs[1] + ".VALUE_ID)";
          }
          retSQL = sql;
        }
        else {
          retSQL = "(" + getSameTermVal(leftChild, childSQLs[0], builtInFuncMap) + " = " +
                         getSameTermVal(rightChild, childSQLs[1], builtInFuncMap) + ")";
        }
      }
    }
    else if (funcName.equals(Filter.ISURI_OP) || funcName.equals(Filter.ISIRI_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // ISURI/ISIRI test a variable's type column for 'URI' or 'UR', depending on the alias
        // form; URI expressions are true when non-NULL, and everything else is never true.
        SimpleNode childNode = (SimpleNode) bicall.jjtGetChild(0);
        int childType = getNodeRetType(childNode, builtInFuncMap);
        
        switch (childType) {
        case VAR_NODE:
          if (this.isSubQAlias(childSQLs[0])) {
            childSQLs[0] = "(" + childSQLs[0] + "$RDFVTYP = 'URI')";
          } else {
            childSQLs[0] = "(" + childSQLs[0] + ".VALUE_TYPE = 'UR')";
          }
          break;
        case NUMERIC_NODE:
        case LIT_WRAPPED_NODE:
        case LIT_PLAIN_NODE:
          // NVL2 yields 0 or NULL, which never equals 1, so literal and numeric expressions are
          // never URIs.
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 0, null) = 1)";
          break;
        case URI_WRAPPED_NODE:
        case URI_NODE:
          // A URI expression or constant is a URI whenever it is non-NULL.
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 1, NULL) = 1)";
          break;
        case BOOLEAN_NODE:
          // Yields 0 or NULL, so a boolean expression is never a URI.
          childSQLs[0] = "(NVL((case when((" + childSQLs[0] + ") OR (NOT(" + childSQLs[0] + "))) " +
                             "then 0 " +
                             "else NULL end), NULL) = 1)";
          break;
        default:
          // Literal and boolean constants give the always-false (1 = 0).
          childSQLs[0] = "(1 = 0)";
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    else if (funcName.equals(Filter.ISBLANK_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // ISBLANK tests a variable's type column for 'BLN' or 'BN'; every other argument gives a
        // condition that is never true.
        SimpleNode childNode = (SimpleNode) bicall.jjtGetChild(0);
        int childType = getNodeRetType(childNode, builtInFuncMap);
        
        switch (childType) {
        case VAR_NODE:
          if (this.isSubQAlias(childSQLs[0])) {
            childSQLs[0] = "(" + childSQLs[0] + "$RDFVTYP = 'BLN')";
          } else {
            childSQLs[0] = "(" + childSQLs[0] + ".VALUE_TYPE = 'BN')";
          }
          break;
        case BOOLEAN_NODE:
          childSQLs[0] = "(NVL((case when((" + childSQLs[0] + ") OR (NOT(" + childSQLs[0] + "))) " +
                             "then 0 " +
                             "else NULL end), NULL) = 1)";
          break;
        case NUMERIC_NODE:
        case URI_NODE:
        case URI_WRAPPED_NODE:
        case LIT_WRAPPED_NODE:
        case LIT_PLAIN_NODE:
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 0, NULL) = 1)";
          break;
        default:
          // Constants are never blank, so the result is always false.
          childSQLs[0] = "(1 = 0)";
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    else if (funcName.equals(Filter.ISLITERAL_OP)) {
      if (bicall.jjtGetNumChildren() == 1) {
        // ISLITERAL tests a variable's type column ('LIT', or one of the listed table type codes);
        // literal-valued expressions are true when non-NULL, URIs are never literals, and
        // constants default to true.
        SimpleNode childNode = (SimpleNode) bicall.jjtGetChild(0);
        int childType = getNodeRetType(childNode, builtInFuncMap);
        
        switch (childType) {
        case VAR_NODE:
          if (this.isSubQAlias(childSQLs[0])) {
            childSQLs[0] = "(" + childSQLs[0] + "$RDFVTYP = 'LIT')";
          } else {
            // The listed type codes are the same set that getStrVarSQL treats as literals.
            childSQLs[0] = "(" + childSQLs[0] + ".VALUE_TYPE IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@'))";
          }
          break;
        case BOOLEAN_NODE:
          childSQLs[0] = "(NVL((case when((" + childSQLs[0] + ") OR (NOT(" + childSQLs[0] + "))) " +
                             "then 1 " +
                             "else NULL end), NULL) = 1)";
          break;
        case URI_WRAPPED_NODE:
        case URI_NODE:
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 0, NULL) = 1)";
          break;
        case NUMERIC_NODE:
        case LIT_WRAPPED_NODE:
        case LIT_PLAIN_NODE:
          childSQLs[0] = "(NVL2(" + childSQLs[0] + ", 1, NULL) = 1)";
          break;
        default:
          // The default covers literal and boolean constants, which are literals, so the test is
          // always true.
          childSQLs[0] = "(1 = 1)";
        }
      }
      retSQL = concatStrArray(childSQLs, " ");
    }
    else if (funcName.equals(Filter.REGEX_OP)) {
      int argRetType;
      // Only the text and pattern arguments (children 0 and 1) are prepared in this loop; the
      // optional flag is handled after it.
      int argsim = 2;
      
      //Prepare the text and pattern arguments
      for (int i = 0; i < argsim; i++) {
        SimpleNode curArg = (SimpleNode)bicall.jjtGetChild(i);
        argRetType = getNodeRetType(curArg, builtInFuncMap);
        
        switch (argRetType) {
        //Boolean is turned into a string before it is matched
        case BOOLEAN_NODE:
          // Booleans and numbers are turned into quoted text and then stripped of their quotes, so
          // the regex sees true, false or the digits.
          childSQLs[i] = this.wrapSQLforBooleanPL(childSQLs[i]);
          childSQLs[i] = stripEnclosingChars(childSQLs[i]);
          break;
        //Numeric is turned into a string before it is matched:
        case NUMERIC_NODE:
          childSQLs[i] = wrapSQLforLit(childSQLs[i], null, null, true);
          childSQLs[i] = stripEnclosingChars(childSQLs[i]);
          break;
        case URI_WRAPPED_NODE:
          childSQLs[i] = stripEnclosingChars(childSQLs[i]);
          break;
        //Access correct field
        case VAR_NODE:
          // Table aliases supply the full value as prefix || suffix; subquery aliases are used as
          // they are.
          if (!isSubQAlias(childSQLs[i])) {
            childSQLs[i] = childSQLs[i] + ".VNAME_PREFIX || " + childSQLs[i] + ".VNAME_SUFFIX";
          }
          break;
        case LIT_WRAPPED_NODE:
          // For a STR()/LANG() result used as the pattern, doubled backslashes are reduced first;
          // the surrounding double quotes are stripped in either position.
          if (i == 1) {
            childSQLs[i] = removeEscapeChars(childSQLs[i]);
          }
          childSQLs[i] = stripEnclosingChars(childSQLs[i]);          
          break;
        default:
          //Remove escape chars from the pattern
          if (i == 1) {  
            childSQLs[i] = removeEscapeChars(childSQLs[i]);
          }
          break;
        }
      }
      //If there is a third argument (the flag) then convert it into Oracle form
      String flagStr = null;
      if (bicall.jjtGetNumChildren() > 2) {
        // childSQLs[2] is the quoted SQL of the flag constant; getRegexFlag skips the quote
        // characters.
        flagStr = this.getRegexFlag(childSQLs[2]);
      }
      if (flagStr != null) {
        // REGEXP_INSTR from position 1, first occurrence, returning the start (0 means not found),
        // with the converted flags; a result above 0 means a match.
        retSQL = "(REGEXP_INSTR(" + childSQLs[0] + ", " + childSQLs[1] + ", 1,1,0, " + flagStr + ") > 0)";
      }
      else {
        retSQL = "(REGEXP_INSTR(" + childSQLs[0] + ", " + childSQLs[1] + ") > 0)";
      }
    }
    return retSQL;
  }
  //Gets string representation of a variable; literal values are enclosed in double quotes
  public String getStrVarSQL(String var) {
    // Yields the variable's value in double quotes, or NULL when the value is NULL. Subquery
    // aliases test the $RDFVTYP column for 'LIT' and use the alias column itself; table aliases
    // test VALUE_TYPE codes and use VNAME_PREFIX || VNAME_SUFFIX. Both branches quote any non-NULL
    // value.
    String retSQL = "";
    if (isSubQAlias(var)) {
      retSQL =  "(CASE WHEN (" + var + "$RDFVTYP" + " = "  + "\'" + "LIT" + "\') " +
                "THEN \'\"\' || to_char(" + var + ") || \'\"\' " +
                "ELSE (CASE WHEN " + var + " IS NULL " +
                            "THEN NULL " +
                            "ELSE \'\"\' || to_char(" + var + ") || \'\"\' END) END)";
    } else {
      retSQL =  "(CASE WHEN (" + var + "." + "VALUE_TYPE" + " = 'PL'   OR " + 
                               var + "." + "VALUE_TYPE" + " = 'PL@'  OR " + 
                               var + "." + "VALUE_TYPE" + " = 'PLL'  OR " + 
                               var + "." + "VALUE_TYPE" + " = 'PLL@' OR " + 
                               var + "." + "VALUE_TYPE" + " = 'TL'   OR " +
                               var + "." + "VALUE_TYPE" + " = 'TLL') " + 
                "THEN \'\"\' || to_char(" + var + "." + "VNAME_PREFIX" + 
                                        " || " + 
                                        var + "." + "VNAME_SUFFIX" + ") || \'\"\' " +
                "ELSE (CASE WHEN " + var + "." + "VNAME_PREFIX" + " || " + var + "." + "VNAME_SUFFIX" + " IS NULL " +
                            "THEN NULL " +
                            "ELSE \'\"\' || to_char(" + var + "." + "VNAME_PREFIX" + 
                                                " || " + 
                                                var + "." + "VNAME_SUFFIX" + ") || \'\"\' END) END)";
    }
    return retSQL;
  }
  
  /**
   * Turns already-built SQL into a condition according to the node's type, so operands of AND, OR,
   * NOT and the filter root are always boolean; types not listed give a condition that is never
   * true.
   */
  public String getEBVSQL(SimpleNode node, String nodeSQL, Map<String, String> builtInFuncMap) {
    String retSQL = "";
    int    funcType;
    
    funcType = getNodeRetType(node, builtInFuncMap);
    switch (funcType) {
    case BOOLEAN_CONST_NODE:
    case LIT_BOOLEAN_NODE:
      // Boolean constants are the strings 'true' or 'false' here, so truth is a string equality.
      retSQL = "(" + nodeSQL + " = 'true')";
      break;
    case BOOLEAN_NODE:
      //EBV shouldn't be applied here
      retSQL = nodeSQL;
      break;
    case NUMERIC_NODE:
      // A number is true when it is nonzero. For example 3 + 1 gives (((3 + 1)) != 0).
      retSQL = "((" + nodeSQL + ") != 0)";
      break;
    case VAR_NODE:
      // Variables delegate to sem_apis.getV$EBVVal over their type, literal type, language and
      // prefix columns, and count as true when it returns 1.
      if (isSubQAlias(nodeSQL)) {
        retSQL = "(sem_apis.getV$EBVVal(" + nodeSQL + "$RDFVTYP" + ", " + 
                                            nodeSQL + "$RDFLTYP" + ", " + 
                                            nodeSQL + "$RDFLANG" + ", " + 
                                            nodeSQL + "$_PREFIX" +
                                            ") = 1)";
      } else {
        retSQL = "(sem_apis.getV$EBVVal(" + nodeSQL + "." + "VALUE_TYPE"       + ", " + 
                                            nodeSQL + "." + "LITERAL_TYPE"     + ", " + 
                                            nodeSQL + "." + "LANGUAGE_TYPE"    + ", " + 
                                            nodeSQL + "." + "VNAME_PREFIX"     +
                                            ") = 1)";
      }
      break;
    case LIT_WRAPPED_NODE:
      // Wrapped strings already carry double quotes, so the empty string is '""'; any other value
      // is true.
      retSQL = "(" + nodeSQL + " != \'\"\"\')";
      break;
    case LIT_PLAIN_NODE:
      // Expression strings are quoted with the NULL guard before being compared with the empty
      // quoted string.
      nodeSQL = wrapSQLforLit(nodeSQL, null, null, true);
      retSQL = "(" + nodeSQL + " != \'\"\"\')";
      break;
    case LIT_STRING_NODE:
    case CONST_LIT_PLAIN_NODE:
      // Constants are quoted without the NULL guard, e.g. 'abc' becomes '"' || to_char('abc') ||
      // '"', which is not '""', so the condition holds.
      nodeSQL = wrapSQLforLit(nodeSQL, null, null, false);
      retSQL = "(" + nodeSQL + " != \'\"\"\')";
      break;
    case LIT_NUMERIC_NODE:
      // The literal's SQL is either a bare number or a quoted string, and it is compared with 0.
      retSQL = "(" + nodeSQL + " != 0)";
      break;
    default:
      //Evaluates to NULL, so the filter is never true
      retSQL = "(null=null)";
      break;
    }
    return retSQL;
  }
  
  /**
   * Converts SPARQL flag characters into a quoted match-parameter string, mapping s to n and
   * keeping m, i and x. Other characters, including the quotes of the input SQL, are dropped. For
   * example "'si'" gives "'ni'", and an empty input gives "''".
   */
  public String getRegexFlag(String regexFlag) {
    String retFlag = "'";
      
      char[] flags = regexFlag.toCharArray();
      
      for (int i = 0; i < flags.length; i++) {
        // s- dot char matches new line (Oracle 'n')
        // m- multiline
        // i- ignore case
        // x- ignore whitespace
        if ( flags[i] == 's') {
          retFlag += "n";
        }
        else if ( flags[i] == 'm') {
          retFlag += "m";
        }
        else if ( flags[i] == 'i') {
          retFlag += "i";
        }
        else if ( flags[i] == 'x') {
          retFlag += "x";
        }
      }
    retFlag += "'";
    return retFlag;
  }
  
  //Replaces each double backslash with a single one
  public String removeEscapeChars(String patternStr) {
    // The Java literals are two backslashes and one. For example the text a\\d becomes a\d.
    return patternStr.replace("\\\\", "\\");
  }
  
  /**
   * Compares two variables with an ordering operator by OR-ing the comparison of their numeric,
   * string, date and boolean values, each obtained through the matching sem_apis getter. For
   * example lhs "T0" with "<" gives getV$NumericVal(T0.value_type, T0.literal_type,
   * T0.vname_prefix) < … OR getV$StringVal(…) < … and so on.
   */
  public String buildFuncCompStr(String lhs, String funcName, String rhs) {
    String lhsVtyp = "", lhsLtyp = "", lhsLan = "", lhsN = "", lhsL = "";
    String rhsVtyp = "", rhsLtyp = "", rhsLan = "", rhsN = "", rhsL = "";
    // Subquery aliases use $-suffixed column names, and table aliases use dotted column names.
    if (isSubQAlias(lhs)) {
      lhsVtyp = lhs + "$rdfvtyp";
      lhsLtyp = lhs + "$rdfltyp";
      lhsLan =  lhs + "$rdflang";
      lhsN =    lhs + "$_prefix";
      lhsL =    lhs + "$_suffix";
    } else {
      lhsVtyp = lhs + ".value_type";
      lhsLtyp = lhs + ".literal_type";
      lhsLan =  lhs + ".language_type";
      lhsN =    lhs + ".vname_prefix";
      lhsL =    lhs + ".vname_suffix";
    }
    
    if (isSubQAlias(rhs)) {
      rhsVtyp = rhs + "$rdfvtyp";
      rhsLtyp = rhs + "$rdfltyp";
      rhsLan =  rhs + "$rdflang";
      rhsN =    rhs + "$_prefix";
      rhsL =    rhs + "$_suffix";
    } else {
      rhsVtyp = rhs + ".value_type";
      rhsLtyp = rhs + ".literal_type";
      rhsLan =  rhs + ".language_type";
      rhsN =    rhs + ".vname_prefix";
      rhsL =    rhs + ".vname_suffix";
    }
    
    // The result ends with a newline and is fully parenthesised, so it can be placed directly
    // inside a larger condition.
    String    retStr = "";
    //If Numeric Comparison
    retStr += "((sem_apis.getV$NumericVal(" + lhsVtyp + ", " + lhsLtyp + ", " + lhsN + ") " + funcName + " sem_apis.getV$NumericVal(" + rhsVtyp + ", " + rhsLtyp + ", " + rhsN + ")) OR \n";
    //If String Comparison
    retStr += "(sem_apis.getV$StringVal(" + lhsVtyp + ", " + lhsLtyp + ", " + lhsLan + ", " + lhsN + ", " + lhsL + ") " + funcName + " sem_apis.getV$StringVal(" + rhsVtyp + ", " + rhsLtyp + ", " + rhsLan + ", " + rhsN + ", " + rhsL + ")) OR \n";
    //If Date Comparison
    retStr += "(sem_apis.getV$DateVal(" + lhsVtyp + ", " + lhsLtyp + ", " + lhsN + ") " + funcName + " sem_apis.getV$DateVal(" + rhsVtyp + ", " + rhsLtyp + ", " + rhsN + ")) OR \n";
    //If Boolean Comparison
    retStr += "(sem_apis.getV$BooleanVal(" + lhsVtyp + ", " + lhsLtyp + ", " + lhsN + ") " + funcName + " sem_apis.getV$BooleanVal(" + rhsVtyp + ", " + rhsLtyp + ", " + rhsN + ")))\n";
    return retStr;
  }
  
  /**
   * Removes the first and last character of the value's text. For example '"abc"', of length 5,
   * gives substr from 2 for 3 characters, which is abc.
   */
  public String stripEnclosingChars(String colName) {
    String    retStr = "";
    retStr = "substr(to_char(" + colName + "), 2, (length(to_char(" + colName + ")) - 2))";
    return retStr;
  }
  
  /**
   * Renders a boolean condition as an xsd:boolean-typed literal string, giving NULL when the
   * condition is unknown; getSameTermVal uses it so booleans can be compared as RDF terms.
   */
  public String wrapSQLforBoolean(String colStrSQL) {
    String retSQL = "";
    //return a case statement
    retSQL =  "(case  when (" + colStrSQL + ") then " + 
              " \'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'" + 
              " when NOT (" + colStrSQL + ") then " +
              " \'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'" + 
              " else NULL end)";
    return retSQL;
  }
  
  /**
   * Like wrapSQLforBoolean but untyped: the result is "true" or "false" in double quotes, or NULL
   * when the condition is unknown.
   */
  public String wrapSQLforBooleanPL(String boolColName) {
    String retStr = "";
    retStr =  "(case  when (" + boolColName + ") then " + 
              " \'\"\' || \'true\' || \'\"\' " + 
              " when NOT (" + boolColName + ") then " +
              " \'\"\' || \'false\' || \'\"\' " + 
              " else NULL end)";
    return retStr;
  }
  
  /**
   * Used for non-variable operands of numeric comparisons, so quoted numeric literals are
   * converted too.
   */
  public String wrapSQLforNumeric(String numColName) {
    String retStr = "";
    retStr = "to_number(" + numColName + ")";
    return retStr;
  }
  public String wrapSQLforTimestamp(String datColName) {
    String retStr = "";
    datColName.substring(1, datColName.length()-1);
    // Parses the operand with a signed year, a literal T, fractional seconds and a zone hour and
    // minute, for dateTime comparisons against constants.
    retStr =  "to_timestamp_tz(" + datColName + ", \'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM\')";
    return retStr;
  }

  public String wrapSQLforLit(String colName, String type, String lang, boolean nullSafe) {
    String retSQL;
    //Wrap col name in "" delimiters
    retSQL = "'\"' || to_char(" + colName + ") || '\"";
    //If type is specified, add it in
    if (type != null) {
      retSQL += "^^<" + escapeSQLQuotes(type) + ">"; 
    }
    //If language is specified, add it in
    if (lang != null) {
      retSQL += "@" + escapeSQLQuotes(lang);
    }
    retSQL += "'";
    // Without the guard a NULL column would still produce the quote characters; NVL2 makes the
    // whole result NULL instead.
    if (nullSafe) {
      retSQL = "NVL2(" + colName + ", " + retSQL + ", NULL)";
    }
    return retSQL;
  }
  //Not null safe
  public String wrapSQLforURI(String colName) {
    // Wraps the value in angle brackets, e.g. x becomes '<' || to_char(x) || '>'.
    String retSQL;
    //Wrap the string in <> delimiters
    retSQL = "'<' || to_char(" + colName + ") || '>'";
    return retSQL;
  }
  
  /**
   * Returns the language of argument exprIndex of curNode as a double-quoted string.
   * Language-tagged constants give their tag, variables go through sem_apis.getV$LangVal, and
   * other literals and constants give "". Expressions give "" when they have a value and NULL when
   * they do not.
   */
  public String getLangSQL(SimpleNode curNode, String childSQL, int exprIndex, Map<String, String> builtInFuncMap) {
    String retSQL = "";

    SimpleNode argNode = (SimpleNode) curNode.jjtGetChild(exprIndex);
    int argType = getNodeRetType(argNode, builtInFuncMap);
    
    if (argType == LIT_LANG_NODE) {
      //We can return directly from here
      ASTTripleAtom argAtom = (ASTTripleAtom) argNode;
      // A constant's tag is placed directly in the SQL. For example "chat"@fr gives '"fr"'.
      retSQL = "'\"" + escapeSQLQuotes(argAtom.litLang) + "\"'";
    }
    else {
      switch(argType) {
      case VAR_NODE:
        if (isSubQAlias(childSQL)) {
          retSQL = "sem_apis.getV$LangVal(" + childSQL + "$RDFVTYP, " + childSQL + "$RDFLANG)";
        } else {
          retSQL = "sem_apis.getV$LangVal(" + childSQL + "." + "VALUE_TYPE"       + ", " + 
                                              childSQL + "." + "LANGUAGE_TYPE"    + ")";
        }
        break;
      case BOOLEAN_NODE:
        // A boolean expression has an empty language when it is true or false, and NULL when it is
        // unknown.
        retSQL = "NVL((case when ((" + childSQL + ") OR (NOT (" + childSQL + "))) then '\"\"' " +
                 "else NULL end), NULL)";
        break;
        //Typed literals and plain constants have no language
      case LIT_NUMERIC_NODE:
      case LIT_STRING_NODE:
      case LIT_BOOLEAN_NODE:
      case LIT_OTHER_NODE:
      case LIT_DATETIME_NODE:
      case CONST_LIT_PLAIN_NODE:
        retSQL = "'\"\"'";
        break;
      //Other node type: NVL2 with "" if not null
      default:
        // Other expressions, such as STR() results or numbers, have an empty language whenever
        // they are non-NULL.
        retSQL = "NVL2 (" + childSQL + ", '\"\"', NULL)";
        break;
      }
    }
    return retSQL;
  }
  
  /**
   * Renders an operand as a complete RDF term string, so terms of different kinds can be compared
   * as text. Constants get their datatype or language suffix, variables go through
   * sem_apis.getV$RDFTVal, URIs get angle brackets, and unlisted types pass through unchanged.
   */
  public String getSameTermVal(SimpleNode curNode, String childSQL, Map<String, String> builtInFuncMap) {
    String      returnVal = "";
    ASTTripleAtom atom;
    int         childType;
    
    childType = getNodeRetType(curNode, builtInFuncMap);
    switch (childType) {
    case BOOLEAN_CONST_NODE:
      // A boolean constant is the SQL string 'true' or 'false', so it becomes "true" or "false"
      // with the xsd:boolean type.
      returnVal = wrapSQLforLit(childSQL, "http://www.w3.org/2001/XMLSchema#boolean", null, false);
      break;
    case NUMERIC_NODE:
      // Computed numbers are typed as xsd:decimal, and NULL stays NULL.
      returnVal = wrapSQLforLit(childSQL, "http://www.w3.org/2001/XMLSchema#decimal", null, true);
      break;
    case VAR_NODE:
      if (isSubQAlias(childSQL)) {
        returnVal = "sem_apis.getV$RDFTVal(" + childSQL + "$rdfvtyp, " +
                                               childSQL + "$rdfltyp, " +
                                               childSQL + "$rdflang, " +
                                               childSQL + "$_prefix, " +
                                               childSQL + "$_suffix)";
      } else {
        returnVal = "sem_apis.getV$RDFTVal(" + childSQL + ".value_type, " + 
                                               childSQL + ".literal_type, " + 
                                               childSQL + ".language_type, " + 
                                               childSQL + ".vname_prefix, " + 
                                               childSQL + ".vname_suffix" +
                                               ")";
      }
      break;
    case BOOLEAN_NODE:
      returnVal = wrapSQLforBoolean(childSQL);
      break;
    case LIT_LANG_NODE:
    case LIT_BOOLEAN_NODE:
    case LIT_STRING_NODE:
    case LIT_DATETIME_NODE:
    case LIT_NUMERIC_NODE:
    case LIT_OTHER_NODE:
      atom = (ASTTripleAtom) curNode;
      // Typed or tagged literal constants keep their own datatype or language in the term string.
      returnVal = wrapSQLforLit(childSQL, atom.litType, atom.litLang, false);
      break;
    case URI_NODE:
      returnVal = wrapSQLforURI(childSQL);
      break;
    case LIT_PLAIN_NODE:
    case CONST_LIT_PLAIN_NODE:
      returnVal = wrapSQLforLit(childSQL, null, null, true);
      break;
    default:
      // Unlisted types, such as DATATYPE() and STR() results, are used unchanged.
      returnVal = childSQL;
      break;
    }
    return returnVal;
  }
  
  /**
   * Converts one side of a comparison to the family chosen by filterToSQL. Variables use the
   * matching sem_apis getter; other operands use the to_number, to_timestamp_tz or quoted-string
   * wrappers, or getSameTermVal for booleans and the remaining families.
   */
  public String getRelExprVal(SimpleNode curNode, String childSQL, Map<String, String> builtInFuncMap, int useType) {
    String retSQL = "";
    
    int childType = getNodeRetType(curNode, builtInFuncMap);
    
    // useType comes from the non-variable side, so with both sides known the same conversion is
    // applied to both.
    switch(useType) {
    case VAL_BOOLEAN:
      if (childType == VAR_NODE) {
        if (isSubQAlias(childSQL)) {
          retSQL = "sem_apis.getV$BooleanVal(" + childSQL + "$rdfvtyp, " + 
                                                 childSQL + "$rdfltyp, " + 
                                                 childSQL + "$_prefix)";
        } else {
          retSQL = "sem_apis.getV$BooleanVal(" + childSQL + ".value_type, " + 
                                                 childSQL + ".literal_type, " + 
                                                 childSQL + ".vname_prefix" +
                                                 ")";
        }
      }
      else {
        retSQL = this.getSameTermVal(curNode, childSQL, builtInFuncMap);
      }
      break;
    case VAL_NUMERIC:
      if (childType == VAR_NODE) {
        if (isSubQAlias(childSQL)) {
          retSQL = "sem_apis.getV$NumericVal(" + childSQL + "$rdfvtyp, " + 
                                                 childSQL + "$rdfltyp, " + 
                                                 childSQL + "$_prefix)";
        } else {
          retSQL = "sem_apis.getV$NumericVal(" + childSQL + ".value_type, " + 
                                                 childSQL + ".literal_type, " + 
                                                 childSQL + ".vname_prefix)";
        }
      } else {
        // Non-variable numeric operands are converted with to_number, whether they are a bare or a
        // quoted number.
        retSQL = this.wrapSQLforNumeric(childSQL);
      }
      break;
    case VAL_DATETIME:
      if (childType == VAR_NODE) {
        if (isSubQAlias(childSQL)) {
          retSQL = "sem_apis.getV$DateVal(" + childSQL + "$rdfvtyp, " + 
                                              childSQL + "$rdfltyp, " + 
                                              childSQL + "$_prefix)";
        } else {
          retSQL = "sem_apis.getV$DateVal(" + childSQL + ".value_type, " + 
                                              childSQL + ".literal_type, " + 
                                              childSQL + ".vname_prefix)";
        }
      } else {
        // Non-variable dateTime operands are parsed with to_timestamp_tz.
        retSQL = this.wrapSQLforTimestamp(childSQL);
      }
      break;
    case VAL_STRING:
      if (childType == VAR_NODE) {
        if (isSubQAlias(childSQL)) {
          retSQL = "sem_apis.getV$StringVal(" + childSQL + "$rdfvtyp, " + 
                                                childSQL + "$rdfltyp, " + 
                                                childSQL + "$rdflang, " + 
                                                childSQL + "$_prefix, " + 
                                                childSQL + "$_suffix)";
        } else {
          retSQL = "sem_apis.getV$StringVal(" + childSQL + ".value_type, " + 
                                                childSQL + ".literal_type, " + 
                                                childSQL + ".language_type, " + 
                                                childSQL + ".vname_prefix, " + 
                                                childSQL + ".vname_suffix)";
        }
      }
      else if (childType == LIT_WRAPPED_NODE) {
        //Already wrapped
        retSQL = childSQL;
      }
      else {
        // Constants are never NULL, so they are wrapped without the NVL2 guard; computed strings
        // keep it.
        boolean nullSafe = true;
        if (childType == CONST_LIT_PLAIN_NODE || childType == LIT_STRING_NODE) {
          nullSafe = false;
        }
        retSQL = this.wrapSQLforLit(childSQL, null, null, nullSafe);
      }
      break;
    default:
      // URIs, language-tagged and other literals are compared as full RDF term strings.
      retSQL = this.getSameTermVal(curNode, childSQL, builtInFuncMap);
      break;
    }
    return retSQL;   
  }
  
  //Doubles single quotes so the value can be placed inside an SQL string literal
  private static String escapeSQLQuotes(String value) {
    // For example it's becomes it''s, which stays one value inside '…'.
    return value.replace("'", "''");
  }
  
  /**
   * Tells the two SQL forms of a variable apart: text starting with "R.", "r1." or "r2." is a
   * subquery column, read through $-suffixed names, and anything else is a table alias read
   * through dotted columns.
   */
  public boolean isSubQAlias(String varName) {
    if (varName.startsWith("R.") || varName.startsWith("r1.") || varName.startsWith("r2.")) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * True when every variable in the filter is in validVarSet, stopping at the first one missing; a
   * filter with no variables is valid for any set.
   */
  public boolean isValidForVars(Set<String> validVarSet) {
    boolean      retVal = true;
    
    //Loop through all vars in current filter
    for (String currVar : vars) {
      //currVar isn't in validVarSet - filter is not valid for validVarSet
      if (!validVarSet.contains(currVar)) {
        retVal = false;
        break;
      }
    }
    
    return retVal;
  }  
  
  /**
   * Adds this filter to depVarMap's list for each of its dependent variables, creating a list on
   * first use. A filter appears once per variable per call, so calling twice adds it twice.
   */
  public void updateVarDependencyMap(Map<String, List<Filter>> depVarMap) {
    for (String var : depVars) {
      List<Filter> filtList = depVarMap.get(var);
      if (filtList == null) {
        filtList = new ArrayList<Filter>();
        depVarMap.put(var, filtList);
      }
      filtList.add(this);
    }
  }
  
  /**
   * Replaces the tree with the optimizer's result; depVars, flags and push state are kept as they
   * were.
   */
  public void applyFilterOptimizer(SparqlFilterOptimizer optimizer) throws FilterException {
    this.filterRoot = (SimpleNode)optimizer.optimizeFilter(filterRoot);
    //After the filter is transformed, vars need to be re-extracted
    this.extractVars();
  }
  
  
  public int getSpecialCaseFlags() {
    return specialCases;
  }
  
  /**
   * Adds the given bits to specialCases; the getters test them with a bitwise AND.
   */
  public void setSpecialCase(int someSpecial) {
    specialCases += someSpecial;
  }
  
  /**
   * Clears every special-case bit, including locality and BOUND use.
   */
  public void clearSpecialCase () {
    specialCases = 0;  
  }
  
  public SimpleNode getFilterTree() {
    return this.filterRoot;
  }
  
  /**
   * Returns the live set, so changes by the caller affect this filter.
   */
  public Set<String> getVars() {
    return this.vars;
  }
  
  /**
   * Stores the given set itself; later changes through addDepVar also change the caller's set.
   */
  public void setDepVars (Set<String> dvs) {
    this.depVars = dvs;
  }
  public void addDepVar (String var) {
    this.depVars.add(var);
  }
  /**
   * Adds all of varSet to the current dependent set; duplicates collapse.
   */
  public void addDepVarSet(Set<String> varSet) {
    this.depVars.addAll(varSet);
  }
  public Set<String> getDepVars () {
    return this.depVars;
  }
  public int getPushCnt () {
    return this.pushCnt;
  }
  /**
   * Counter for callers; the class itself does not read it apart from clone and getPushCnt.
   */
  public void incrementPushCnt () {
    this.pushCnt++;
  }
  public void setPushCnt (int pushCnt) {
    this.pushCnt = pushCnt;
  }
  
  public boolean getPushedToJoin() {
    return this.pushedToJoin;
  }
  
  /**
   * Only records the flag, which clone copies.
   */
  public void setPushedToJoin(boolean isJoinFilter) {
    this.pushedToJoin = isJoinFilter;
  }
}
