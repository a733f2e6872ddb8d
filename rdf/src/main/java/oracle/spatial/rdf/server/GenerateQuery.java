/*
 * Generates SQL text for SPARQL queries in two ways that share this object's state. In the first,
 * buildJoin_LINK and buildJoin_VALUE fill selectVec, fromVec and whereVec with triple aliases t0,
 * t1… and value-table aliases v0, v1…, buildHint and adjustWhereVec apply HINT0 options, and
 * buildSQLQuery concatenates the vectors. In the second, buildSQLfromSPARQL turns the parse tree
 * into ClauseTreeNode trees and checks their filters. sparqlToSQL then nests one LEFT OUTER JOIN
 * level per tree node, and the result is wrapped with value-table joins. Both read flags set by
 * buildHint(ctx, false) and resolveModels, and both lay out eight columns per variable, chosen
 * through a slots array.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
*
* This class is the SQL code generator for the SPARQL-to-SQL translator.
*
**/
public class GenerateQuery {
  /**
   * Holds "alias AS (subquery)" entries appended by addWithMap in call order. buildSQLQuery emits
   * them only when neither inline triples (noUseWith) nor a virtual-model view is in use.
   * sparqlToSQL emits them only when useVM and sparqlNoUseWith are both false.
   */
  Vector        withVec = null;    // with subclause
 
  /**
   * Each element is one SELECT-list expression; buildJoin_VALUE appends eight per variable and
   * uses "null" for unrequested positions, so column numbering does not shift.
   */
  Vector        selectVec = null;  // select list, initially empty
  Vector        fromVec = null;    // from clause, initially empty
  Vector        whereVec = null;   // where clause, initially empty
  StringBuffer  hintStr = null;    // collector of sql hints
  /**
   * Read by buildJoin_LINK, buildJoin_VALUE, buildSQLQuery(boolean) and sparqlToSQL; only the
   * non-final pass of buildHint sets it.
   */
  boolean       hint0present;      // set once a HINT0 option has been seen
  boolean       m_bLog     = false;
  /**
   * The trailing space is part of the prefix: buildSQLQuery(boolean) and translateTopLevelHint
   * recognise value-table FROM entries by it and strip exactly its length to get the alias, e.g.
   * "MDSYS.RDF_VALUE$ v2" gives "v2".
   */
  public static final String MDSYS_RDFVTAB_N_SPACE = "MDSYS.RDF_VALUE$ ";
  /**
   * Column carried through every wrapper query while probFilterExists is set; buildOrderByClause
   * sorts on R.RDF$L and hands it to DECODE to pick each branch's binding column.
   */
  public static final String UNION_ID_COL = "RDF$L";
  /**
   * Maps each alias passed to addWithMap to its parenthesised subquery text, so the text can be
   * reached by alias as well as through withVec.
   */
  Map withAliasToSqlMap;
  /**
   * Parenthesised UNION ALL of the model tables without INLINE hints, built by resolveModels;
   * under NO_USE_WITH buildJoin_LINK uses it as the FROM source of every triple alias.
   */
  String basicTriples;
  /**
   * Set by the NO_USE_WITH token of HINT0; it switches triple sources to basicTriples and,
   * together with optTrans, turns on column-group collection and the adjustWhereVec rewrite.
   */
  boolean noUseWith;
  /**
   * Cleared by NO_OPT_TRANSITIVITY; while true, LEADING ranks are recorded and value-table columns
   * join the column groups that adjustWhereVec rewrites.
   */
  boolean optTrans;
  /**
   * Alias to 1-based position in the HINT0 LEADING list, e.g. LEADING(t2 ?x) stores t2→1 and the
   * projection alias of x→2; triple aliases are stored in lower case.
   */
  HashMap hint0leadPosMap;
  boolean sparqlNoUseWith;
  /**
   * Starts true and is cleared by a USE_WITH token; passed to bgpToSQL and also decides whether
   * sparqlToSQL prefixes the WITH clause.
   */
  boolean sparqlUseExact;
  /**
   * Set together with useVM when resolveModels receives a view name; the view then replaces every
   * triple source in buildJoin_LINK.
   */
  String vmViewName;
  boolean useVM;
  /**
   * Set by RELAX_FILTER=T in resolveModels; forward-referencing filters are then only logged
   * instead of raising FLAG_BAD_FILTER, and the outermost select leaves out the union id column.
   */
  boolean relaxFilter;
  /**
   * Set by validateVarReferences when a filter below the root uses a variable not yet bound; every
   * wrapper query then carries the RDF$L column.
   */
  boolean probFilterExists;
  /**
   * Set by setIsUnionQuery and never reset, so one GenerateQuery serves a single query.
   */
  boolean unionQuery;
  /**
   * Source of distinct ClauseTreeNode ids; buildCTUnionList and createClauseTree share it, so ids
   * stay unique across all trees of one translation.
   */
  private int ctnIdCtr;
  public static final int USE_WITH_HEURISTIC_THRESHOLD = 3;
  /**
   * When true, buildSQLQuery writes DISTINCT after the hint text.
   */
  protected boolean distinct;
  /**
   * With no variables, makes buildJoin_VALUE select COUNT(*) instead of null.
   */
  private boolean m_bMagicSet = false;

  /**
   * Adds add to base with delim unless base still equals init (ignoring case), which marks an
   * empty list. Example: ("SELECT \n", "R.X", ", ", "SELECT \n") gives "SELECT \nR.X"; adding
   * "R.Y" then gives "SELECT \nR.X, R.Y". With init "" an empty base gets no leading delimiter.
   */
  private static String appendToList(String base, String add, String delim, String init) {
    String s = "";
    if (base.equalsIgnoreCase(init))
      s = base + add;
    else
      s = base + delim + add;
    return s;
  }

  /**
   * Walks the eight-column layout one position at a time: i[0] is the current global column
   * position and j[0] the index of the next requested position in slots, which must be non-null
   * and ascending. Both are one-element arrays so the caller sees the moved counters. Returns
   * whether the current column must carry data. Example: slots {1,4}, i=1, j=0, value part
   * requested: the position matches, so true is returned, j becomes 1 and i becomes 2.
   */
  protected static boolean selectNeeded(boolean fValPartRequested,
                                        boolean fSlotRequested, 
                                        boolean fLongTypeCtlCol,
                                        int[] slots, int[] j, int[] i)
  {
    boolean fReturnNeeded = false;
    // A column is needed when it is the next requested slot, or when the caller forces it with
    // fSlotRequested whatever slots says.
    if (((j[0] < slots.length) && 
         (i[0] == slots[j[0]])) || 
        fSlotRequested)
      fReturnNeeded = true;
    // For a long-type control column with no value part requested, neither counter moves, so such
    // a call consumes no position.
    if ((!fLongTypeCtlCol || fValPartRequested) && fReturnNeeded)
      if ((j[0] < slots.length) && (i[0] == slots[j[0]]))
        j[0]++;
    // In every other case the position advances, whether or not the column was needed.
    if (fValPartRequested || !fLongTypeCtlCol)
      i[0]++;
    return fReturnNeeded;
  }

  /**
   * Writes straight to standard output, each message after a newline; most callers gate it with
   * m_bLog, but the skipped-HINT0 and relaxed-filter messages print unconditionally.
   */
  protected static void log(String s){
    System.out.print("\n"); System.out.print(s);}

  private static void log(String s1, String s2)
  {
    System.out.print("\n");
    System.out.print(s1);
    System.out.print(s2);
  }


  /**
   * Debug helper used by adjustWhereVec under LOG=5 to print key=>value pairs with a running
   * index.
   */
  public static void dumpHashMap(HashMap hmToDump)
  {
    int iIndex = 0;
    for (Object oKey : hmToDump.keySet())
    {
      log("key#" + iIndex + ": " + oKey + "=>" + hmToDump.get(oKey) + "\n");
      iIndex++;
    }
  }

  public static void dumpVector(Vector vListToDump)
  {
    int iIndex = 0;
    for ( ; iIndex < vListToDump.size(); iIndex++)
    {
      log("Entry#" + iIndex + " =>" + vListToDump.elementAt(iIndex) + "\n");
    }
  }

  /**
   * One node per path through UNION branches, built by populateCoveringTree. key is the tree index
   * followed by "$<branch>" for each UNION passed, e.g. "0$1", and varList holds the
   * "R.<var>$RDFVID" columns bound along that path; updateMapForCoverT keeps only leaf nodes.
   */
  private class CoveringTreeNode
  {
    public String key;
    public List<String> varList;
    List<CoveringTreeNode> children;

    public CoveringTreeNode(String keyToSet)
    {
      key = keyToSet;
      varList = new ArrayList<String>();
      children = new ArrayList<CoveringTreeNode>();
    }
  }

  /**
   * Source of the options string; null (default constructor) means no options, and every option
   * check then keeps its default.
   */
  TranslateEngine m_te = null;

  GenerateQuery(boolean magicSet, TranslateEngine te)
  {
    m_te = te;
    if(m_te!=null)
      m_bLog = m_te.getOptions().indexOf("LOG=5")>=0 ? true : false; 
    withVec    = new Vector();
    selectVec  = new Vector();
    fromVec    = new Vector();
    whereVec   = new Vector(); 
    hintStr    = new StringBuffer(" "); 
    hint0present = false;
    withAliasToSqlMap = new HashMap();
    basicTriples = "";
    noUseWith = false;
    optTrans  = true;
    hint0leadPosMap = new HashMap();
    sparqlNoUseWith = true;
    sparqlUseExact  = false;
    vmViewName  = null; 
    useVM = false;
    relaxFilter = false;
    probFilterExists = false;
    unionQuery = false;
    distinct = false;
    
    m_bMagicSet = magicSet;
    ctnIdCtr = 0;
  }

  GenerateQuery(){this(false,null);}
  
  /**
   * Walks the parse tree recursively; each TriplePattern or TriplesBlock node gets the next alias
   * t<n> and one FROM entry. For each atom, a variable's first occurrence defines its mapping and
   * later ones add an equality join, while URIs and literals are compared with ids looked up in
   * ctx. A fourth child continues the chain and is translated as another triple.
   */
  public void buildJoin_LINK(SQLGenContext ctx, SimpleNode t)
  {
    if(m_bLog) log("Processing=> "+t.toString()+" child-count="+t.jjtGetNumChildren()+"\n");
    if(t.id == sparqlParseTreeConstants.JJTTRIPLEPATTERN || t.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK){
      // Post-increment, so the first triple is t0; computeSqlMultiAliasHint0 later accepts a hint
      // alias tN only when N < nTriples.
      int ti = ctx.nTriples++;
      String st = "t"+ti;
      // Index matches child position: 0 subject, 1 predicate, 2 object compared on its canonical
      // id.
      String[] cols = new String[3];
      cols[0] = "START_NODE_ID";
      cols[1] = "P_VALUE_ID";
      cols[2] = "CANON_END_NODE_ID";
 
      int i;
      for(i=0;i<3;i++){
        ASTTripleAtom tx =  (ASTTripleAtom)t.jjtGetChild(i);
        switch(tx.type){
        case 0:
          // A non-null mapping means an earlier triple already bound the variable, so this column
          // must equal that one.
          String s = ctx.varMap.getMappingByName(tx.name);
          if(s != null){ 
            whereVec.add(st+"."+cols[i]+" = "+s);
            // Records every column equal to the variable so adjustWhereVec can later choose the
            // one from the earliest LEADING table.
            if(hint0present && noUseWith)
              ctx.varMap.addtoColGroup(tx.name, st+"."+cols[i]);
          }
          else{
            String col = st+"."+cols[i];
            ctx.varMap.addMapping(tx.name, col);
            // object position: map the exact value unless the canonical one is forced
            if (i==2 && !ctx.varMap.getAlwaysCanonNamesByName(tx.name.toUpperCase())){
              // The NVL form yields END_NODE_ID only where it differs from the canonical id.
              // Trace: canonical 5 and END_NODE_ID 5 make the CASE null, so NVL returns 5;
              // END_NODE_ID 7 returns 7.
              if (!ctx.varMap.getFuncExactNamesByName(tx.name.toUpperCase()))
                ctx.varMap.addExactMapping(tx.name, st+".END_NODE_ID");    
              else 
                ctx.varMap.addExactMapping
                  (tx.name, 
                   "NVL(case when "+st+"."+cols[i]+"="+st+".END_NODE_ID then null else "+
                   st +".END_NODE_ID end,"+st+"."+cols[i]+")"); 
            } else {
              ctx.varMap.addExactMapping(tx.name, col);    
            }
          }
          break;
        case 1:
          String uriId = ctx.URImap.get(tx.name);
          // A URI without an id gets a subquery that, since rownum < 1 is never true, returns no
          // row; the triple then matches nothing instead of failing.
          if(uriId != null)
            whereVec.add(st+"."+cols[i]+" = "+uriId);
          else
            whereVec.add(st+"."+cols[i]+" IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1) "); 
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          // Types 2 to 6 are literal atoms, looked up by the atom itself; a missing id gets the
          // same empty subquery as a URI.
          String litId = ctx.litMap.get(tx);
          if(litId != null)
            whereVec.add(st+"."+cols[i]+" = "+litId);
          else
            whereVec.add(st+"."+cols[i]+" IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1) "); 
          break;
        }
      }
      ASTTripleAtom p =  (ASTTripleAtom)t.jjtGetChild(1);
   
      // Precedence of the triple source: the virtual-model view, then the inline basicTriples text
      // under NO_USE_WITH, then ctx.srcTabName.
      if (useVM) {
        fromVec.add(vmViewName+" "+ st); 
      } else if (noUseWith) {
        fromVec.add(basicTriples+" "+ st); 
      } else {
        fromVec.add(ctx.srcTabName + " " + st);
      }
      // The fourth child is translated after this triple's alias has been registered, so it gets
      // the next number.
      if(t.jjtGetNumChildren() == 4)
        buildJoin_LINK(ctx, (SimpleNode)t.jjtGetChild(3));
      
    }
    else {
      // Other nodes are containers; visiting children in order numbers the aliases in query order.
      for (int c = 0; c < t.jjtGetNumChildren(); c++)
        buildJoin_LINK(ctx, (SimpleNode)t.jjtGetChild(c));
    }
  }

  /**
   * Appends eight select expressions per variable in varMap index order: value name, id, prefix,
   * suffix, type, CLOB, literal type, language. i counts global positions and j indexes slots; a
   * null slots requests every column. Any requested value column joins an alias v<n> on VALUE_ID =
   * the variable's mapping. Example: one variable, slots {1}: position 0 gives null and position 1
   * asks for the id; with HINT0 or NOHINT that is the mapping itself, so no join is added.
   */
  public void buildJoin_VALUE(SQLGenContext ctx, int[] slots)
  {
    if(ctx.varMap.size()==0)
    {
      // no variables: still emit one select expression
      if (m_bMagicSet)
        selectVec.add("COUNT(*)");
      else
        selectVec.add("null");
    }
    else
    {
      // Padded with spaces so " NOHINT " also matches at the start or end of the options.
      String szOptions = " ";
      if(m_te!=null)
        szOptions = " " + m_te.getOptions().trim() + " ";

      int j = 0;
      int i = 0;
      for(int v=0;v<ctx.varMap.size() ;v++){
        boolean fValPartRequested = false;
        String tn = "v"+v;
        String at;
      
        String s = ctx.varMap.getNameByIndex(v); 
        // Variables that may be literals use their exact mapping, so the literal's own form rather
        // than its canonical id is looked up.
        if (ctx.varMap.getMaybeLiteralByIndex(v))
          at = ctx.varMap.getExactMappingByIndex(v);
        else
          at = ctx.varMap.getMappingByIndex(v);
       
        if ((slots == null) || ((j < slots.length) && (i == slots[j]))) 
        {
          selectVec.add(tn+".VALUE_NAME"+" \""+ ctx.varMap.getNameByIndex(v)+"\"");
          fValPartRequested = true;
          j++;
        }
        else 
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          // Without a value part, the mapped id is returned directly when
          // hint0 is present or hints are disabled.
          if (!fValPartRequested && 
              (hint0present || 
               (szOptions.indexOf(" NOHINT ") >= 0) ||
               (szOptions.indexOf(" NOHINT=T ") >= 0)))
            selectVec.add(at + " \"" + ctx.varMap.getNameByIndex(v)+"$RDFVID\"");
          else
          {
            // Taking the id from the value table needs the v<n> join, so the value part is marked
            // as requested.
            selectVec.add("v"+v+".VALUE_ID \""+ctx.varMap.getNameByIndex(v)+"$RDFVID\"");
            fValPartRequested = true;
          }
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j]))) 
        {
          selectVec.add(tn+".VNAME_PREFIX \""+ctx.varMap.getNameByIndex(v)+"$_PREFIX\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          selectVec.add(tn+".VNAME_SUFFIX \""+ctx.varMap.getNameByIndex(v)+"$_SUFFIX\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          String szVType = tn + ".VALUE_TYPE";
          // Maps the stored two-letter types: UR to URI, BN to BLN, anything else to LIT.
          selectVec.add("CASE WHEN " + szVType + " = 'UR' THEN '" + new String("URI") + "'\n" +
                        " WHEN " + szVType + " = 'BN' THEN '" + new String("BLN") + "'\n" +
                        " ELSE '" + new String("LIT") + "'\n" + "END" + "\"" +ctx.varMap.getNameByIndex(v)+"$RDFVTYP\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          selectVec.add(tn+".LONG_VALUE "+"\""+ctx.varMap.getNameByIndex(v)+"$RDFCLOB\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          selectVec.add(tn+".LITERAL_TYPE "+" \""+ctx.varMap.getNameByIndex(v)+"$RDFLTYP\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        if ((slots == null) || ((j < slots.length) && (i == slots[j])))
        {
          selectVec.add(tn+".LANGUAGE_TYPE "+"\""+ctx.varMap.getNameByIndex(v)+"$RDFLANG\"");
          fValPartRequested = true;
          j++;
        }
        else
          selectVec.add("null");
        i++;

        // The value table is joined only when at least one of its columns was requested, so
        // id-only variables cost no join.
        if (fValPartRequested)
        {
          fromVec.add(MDSYS_RDFVTAB_N_SPACE + tn);
          whereVec.add(tn+".VALUE_ID = "+at);
          // The projection alias lets HINT0 text name ?var; buildHint(ctx, true) resolves these,
          // so it has to run after this method.
          ctx.varMap.addProjection(ctx.varMap.getNameByIndex(v), tn);

          // only for non-literal or always-canonical variables
          if (hint0present && noUseWith && optTrans &&
              (!ctx.varMap.getMaybeLiteralByName(s) ||
               ctx.varMap.getAlwaysCanonNamesByName(s.toUpperCase())))
              ctx.varMap.addtoColGroup(s, tn+".VALUE_ID");
        }
      }
    }
  }

  /**
   * Runs in two passes over the HINT0={...} option. With getFinalHint false it sets hint0present,
   * noUseWith, optTrans, sparqlNoUseWith and sparqlUseExact and marks GET_CANON_VALUE and
   * EXACT_VIA_FUNCTION variables, so it must precede the joins that read them. With true it
   * appends the translated hint to hintStr, once projections exist.
   */
  public void buildHint(SQLGenContext ctx, boolean getFinalHint)
  {
    String szOptions = " ";
    if(m_te!=null)
      szOptions = m_te.getOptions();

    if(m_bLog)
      log(ctx.varMap.toString()+"\n");

    // Translate the HINT0={...} option into an Oracle hint [/*+ ... */]
    // referring to the alias of each var
    if (m_bLog) log("HINT0 processing ... \n");
    String strToProcess = szOptions;
    if (m_bLog) log("Input HINT==> " + strToProcess + "\n");
    final String stringIdentifier = "HINT0";
    // Case-insensitive search; without HINT0 nothing changes.
    int iBegPos = strToProcess.toUpperCase().indexOf(stringIdentifier);
    if(iBegPos<0){
      return;
    } 
    int iEndPos;
    String szHint0 = strToProcess.substring(iBegPos + stringIdentifier.length(), 
      strToProcess.length()).trim();
    if (m_bLog) log("1st cut: szHint0==> " + szHint0 + "\n");
    // '=' and then '{' must follow, spaces allowed; otherwise the option is ignored without a
    // message.
    if(!szHint0.equals("") && szHint0.charAt(0) == '=')
    {
      szHint0= szHint0.substring(1, szHint0.length()).trim();
      if (m_bLog) log("2nd cut: szHint0==> " + szHint0 + "\n");
      if(!szHint0.equals("") && szHint0.charAt(0) == '{')
      {
        // The first '}' ends the content, so braces cannot nest.
        iEndPos=szHint0.indexOf("}");
        if(iEndPos<0){
          return;
        }
        // Braces get inner spaces so the first and last tokens are space-bounded, e.g.
        // "HINT0={ORDERED}" becomes "{ ORDERED }", which matches " ORDERED ".
        szHint0 = "{ " + szHint0.substring(1, iEndPos)+ " }";
        if (m_bLog) log("HINT0 content==> " + szHint0 + "\n");
        if (getFinalHint)
        {
          // Reject hint text containing quotes, comment or statement delimiters.
          if (szHint0.indexOf("'") >= 0 ||
              szHint0.indexOf("--") >= 0 ||
              szHint0.indexOf(";") >= 0 ||
              szHint0.indexOf("/*") >= 0 ||
              szHint0.indexOf("*/") >= 0)
          {
            log("SKIPPED HINT0 due to presence of bad char seq: " + szHint0 + "\n");
          }
          else
          {
            computeSqlHint0(szHint0, true, ctx, m_bLog);
            if(m_bLog)
              log("final hint==> " + hintStr.toString() + "\n");
          }
        }
        else
        {
          hint0present = true;
         
          // Tokens must be space-bounded, so " USE_WITH " does not match inside "NO_USE_WITH".
          if (szHint0.toUpperCase().indexOf(" NO_USE_WITH ") >= 0)
            noUseWith = true;
          if (szHint0.toUpperCase().indexOf(" NO_OPT_TRANSITIVITY ") >= 0)
            optTrans = false;

          if (szHint0.toUpperCase().indexOf(" USE_WITH ") >= 0)
            sparqlNoUseWith = false;
          if (szHint0.toUpperCase().indexOf(" GET_EXACT_VALUES ") >= 0)
            sparqlUseExact = true;
          computeSqlHint0(szHint0, false, ctx, m_bLog);
        }  
      }
    }
  }

  public void computeSqlHint0(String szHint0, boolean getFinalHint, SQLGenContext ctx,
    boolean m_bLog)
  {
    String keywords[] = 
    {"RESULT_CACHE", "NO_REWRITE", "NO_QUERY_TRANSFORMATION", "ORDERED"};
    // These accept any number of variables and triple aliases, each translated.
    String keywordswithParams1[] = 
    {"LEADING", "USE_NL", "USE_HASH", "USE_MERGE",
     "NO_USE_NL", "NO_USE_HASH", "NO_USE_MERGE"};
    // Single-call keywords: only the first item is translated as an alias and the rest of the list
    // is copied as written, e.g. "INDEX(t0 IDX1)" yields " INDEX(t0 IDX1)".
    String keywordswithParams2[] = 
    {"INDEX", "INDEX_FFS", "INDEX_SS", "INDEX_JOIN", "INDEX_COMBINE", "FULL",
     "USE_NL_WITH_INDEX", "PARALLEL_INDEX", "PARALLEL", "INDEX_ASC",
     "INDEX_DESC", "INDEX_SS_ASC", "INDEX_SS_DESC", "NO_INDEX", "NO_INDEX_FFS",
     "NO_INDEX_SS", "NO_PARALLEL_INDEX", "NO_PARALLEL"};
    // Not hints: used only in the non-final pass to mark variables in ctx.varMap.
    String keywordswithParams3[] = 
    {"GET_CANON_VALUE", "EXACT_VIA_FUNCTION"};

    if (getFinalHint)
    {
      int i;
      hintStr.append(" " + "/*+" + " ");
      for (i = 0; i < keywords.length; i++)
      {
        if (szHint0.indexOf(" " + keywords[i] + " ") >= 0)
          hintStr.append(" " + keywords[i] + " ");
      }
      for (i = 0; i < keywordswithParams1.length; i++)
        computeSqlMultiAliasHint0
          (keywordswithParams1[i], "(", ")",
           keywordswithParams1[i], "(", ")",
           szHint0, true, ctx, true, true, false, m_bLog);
      for (i = 0; i < keywordswithParams2.length; i++)
        computeSqlMultiAliasHint0
          (keywordswithParams2[i], "(", ")",
           keywordswithParams2[i], "(", ")",
           szHint0, true, ctx, true, true, true, m_bLog);
      hintStr.append(" " + "*/" + " ");
    }
    else
    {
      for (int i = 0; i < keywordswithParams3.length; i++)
        computeSqlMultiAliasHint0
          (keywordswithParams3[i], "(", ")",
           null, null, null,
           szHint0, false, ctx, true, false, false, m_bLog);
    }
  }
  /**
   * Finds each occurrence of usrKeyword written as "keyword(...)" and processes the
   * space-separated items inside: "?name" variables, translated to their projection alias or
   * marked, and "t<N>"/"T<N>" triple aliases. sqlKeyword and openSqlParen are written only before
   * the first accepted item and closeSqlParen only if some item was accepted, so a call whose
   * items are all unknown adds nothing.
   */
  public void computeSqlMultiAliasHint0
    (String usrKeyword, String openParen, String closeParen,
     String sqlKeyword, String openSqlParen, String closeSqlParen,
     String szHint0, boolean getFinalHint, SQLGenContext ctx,
     boolean bVarsAllowed, boolean bTriplesAllowed, boolean bSingleCall,
     boolean bEnvLogging)
  {
    // Go through keywords in szHint0 one by one
    int iStartPos = 0, iBegPos, iEndPos;
    String szTmp1, szTmp2;
    String szKeywordwithParen = " ";
    int    iAttachedVarPos    = 0;

    if (bEnvLogging) log("****************** User Keyword=" + usrKeyword + "\n");
    while (true)
    {
      int iCounter = 0;
      int iCont = 0;
      // Matching is done on the upper-cased hint, so keywords are case-insensitive while items
      // keep their case.
      iBegPos = szHint0.toUpperCase().indexOf(usrKeyword, iStartPos);
      if (bEnvLogging) log("-------------------- UsrKeyword=" + usrKeyword +
        " iStartPos=" + iStartPos +  " iBegPos=" + iBegPos + "\n" +
        " Remaining Hint0==> " + szHint0.substring(iStartPos, szHint0.length()) + "\n");
      if (iBegPos < 0)
        return; // no (more) usrKeyword in szHint0

      // A keyword preceded by something other than a space is part of a longer word, as USE_NL
      // inside NO_USE_NL, and is skipped.
      if (iBegPos > 0 && szHint0.charAt(iBegPos-1) != ' ')
      {
        // keyword is part of a longer word: continue after the next space
        int iSpacePos = szHint0.indexOf(" ", iBegPos);
        if (iSpacePos < 0)
          return;
        iStartPos = iSpacePos;
        continue;
      }

      szTmp1 = szHint0.substring(iBegPos + usrKeyword.length(), szHint0.length()).trim();
      // Without an opening parenthesis right after it, the keyword is not in call form and is
      // skipped.
      if(szTmp1.indexOf(openParen)!=0)
      {
        // usrKeyword is not a function keyword. Skip to next occurrence of space.
        int iSpacePos = szTmp1.indexOf(" ");
        if (iSpacePos < 0)
          return; // last entry
        iStartPos = iBegPos + usrKeyword.length() + iSpacePos;
        continue;
      }
      // The list ends at the first closing parenthesis; without one, scanning stops.
      iEndPos = szTmp1.indexOf(closeParen);
      if(iEndPos<0)
        return;

      if(bEnvLogging) log("hint0 w/o UsrKeyword=" + szTmp1 + "\n");
      // the parenthesized list is tokenized with " "
      szTmp1 = szTmp1.substring(openParen.length(), iEndPos).trim();
      if (bEnvLogging) log("list=" + szTmp1 + "\n");
      // LEADING positions count 1, 2, … in the order accepted items appear.
      int iLeadRank = 0;
      while(szTmp1.length()>0)
      {
        iCont++;
        iEndPos = szTmp1.indexOf(" ");
        if(iEndPos<0)
          iEndPos = szTmp1.length();

        // In single-call mode everything after the first item is taken as one piece, copied only
        // if the first item produced output.
        if (bSingleCall && (iCont > 1))
        {
          iEndPos = szTmp1.length();
          if (iCounter > 0) // have entries already written
           hintStr.append(szTmp1);
        }
        else if (bVarsAllowed && (szTmp1.charAt(0) == '?') &&
          (!bSingleCall || (iCont == 1)))  // a variable (not a tripleAlias)
        {
          szTmp2 = szTmp1.substring(1, iEndPos);
          if (bEnvLogging) log("Var:" + szTmp2 + "%\n");

          if (getFinalHint)
          {
            // Unknown variables, or ones without a projection yet, are dropped without an error.
            String sqlAlias = ctx.varMap.getProjectionByName(szTmp2.toUpperCase());
            if (bEnvLogging) log("alias=" + sqlAlias + "$\n");
            if (sqlAlias != null)
            {
              if (iCounter == 0)
              {
                hintStr.append(" " + sqlKeyword + openSqlParen);
                if (bEnvLogging) log("hintStr=" + hintStr.toString() + "%\n");
              }
              iCounter++;
              hintStr.append(sqlAlias + " ");
              // LEADING ranks are kept only when adjustWhereVec can use them.
              if (noUseWith && optTrans && sqlKeyword.equalsIgnoreCase("LEADING")) 
              {
                iLeadRank++;
                hint0leadPosMap.put(sqlAlias, iLeadRank);
              }

              if (bEnvLogging) log("SqlHint0:" + hintStr.toString() + "%\n");
            }
          }
          else // variable existence check
          {
            // Only variables present in the query are marked; upper-case names match varMap's
            // keys.
            if (ctx.varMap.set.containsKey(szTmp2.toUpperCase()))
            {
              if (usrKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
              {
                ctx.varMap.alwaysCanonNames.add(szTmp2.toUpperCase());
              }
              else if (usrKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
              {
                ctx.varMap.funcExactNames.add(szTmp2.toUpperCase());
              }
            }
            else if (szTmp2.equals("*"))
            {
              // "?*" marks every variable of the query.
              if (bEnvLogging) log("wildcard variable" + "\n");
              if (usrKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
              {
                int i;
                for (i = 0; i < ctx.varMap.indexedNames.size(); i++)
                {
                  if (bEnvLogging) 
                    log("Mark as AlwaysCanon: variable=" +
                        ctx.varMap.getNameByIndex(i).toUpperCase() + "\n");
                  ctx.varMap.alwaysCanonNames.add(ctx.varMap.getNameByIndex(i).toUpperCase());
                }
              }
              else if (usrKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
              {
                int i;
                for (i = 0; i < ctx.varMap.indexedNames.size(); i++)
                {
                  if (bEnvLogging) 
                    log("Mark as funcExact: variable=" +
                        ctx.varMap.getNameByIndex(i).toUpperCase() + "\n");
                  ctx.varMap.funcExactNames.add(ctx.varMap.getNameByIndex(i).toUpperCase());
                }
              }
            }
          }
        }
        else if (bTriplesAllowed && ((szTmp1.charAt(0) == 'T') || (szTmp1.charAt(0) == 't')) &&
          (!bSingleCall || (iCont == 1)))  // a tripleAlias
        {
          szTmp2 = szTmp1.substring(0, iEndPos);
          if (bEnvLogging) log("TripleAlias: " + szTmp2 + "*" + "\n");
          // The text after the letter must be an integer; otherwise the Integer parse throws
          // NumberFormatException.
          int iTmpVal  = new Integer(szTmp2.substring(1, szTmp2.length()));
          if (bEnvLogging) log("AliasNum: " + iTmpVal + "*" +
                               "nTriples=" + ctx.nTriples + "\n");

          // only existing triple aliases are used
          if (iTmpVal < ctx.nTriples)
          {
            // An alias numbered at or beyond the triple count is ignored, e.g. t5 when only t0 to
            // t3 exist.
            if (iCounter == 0)
            {
              hintStr.append(" " + sqlKeyword + openSqlParen);
              if (bEnvLogging) log("hintStr=" + hintStr.toString() + "%\n");
            }
            iCounter++;
            if (getFinalHint)
            {
              hintStr.append(szTmp2 + " ");
              if (noUseWith && optTrans && sqlKeyword.equalsIgnoreCase("LEADING")) 
              {
                iLeadRank++;
                hint0leadPosMap.put(szTmp2.toLowerCase(), iLeadRank);
              }

              if (bEnvLogging) log("SqlHint0:" + hintStr.toString() + "%\n");
            }
          }
        }  
        else if (bEnvLogging)
        {
          log("Skipped Item#" + iCont + "* Item=" + 
            szTmp1.substring(0, iEndPos) + "*\n");
        }

        szTmp1 = szTmp1.substring(iEndPos, szTmp1.length()).trim();
      }

      if (getFinalHint && (iCounter > 0))
      {
        hintStr.append(closeSqlParen);
        if (bEnvLogging) log(hintStr.toString() + "%\n");
      }
      // Resumes after this call's closing parenthesis, so the same keyword can occur again.
      iStartPos = szHint0.indexOf(closeParen, iBegPos) + 1;
    }
  }

  public void adjustWhereVec(SQLGenContext ctx)
  {
    // only with NO_USE_WITH, transitivity optimization, LEADING hint positions
    // and no ORDERED hint: for each equivalence class pick the alias that
    // leads earliest and rewrite the joins to use it
    if (!noUseWith || !optTrans || (hint0leadPosMap.size() == 0) ||
        (whereVec.size() == 0) || (ctx.varMap.equalColGroups.size() == 0))
      return;
      
    // With ORDERED the join order follows FROM positions, so LEADING ranks would not apply.
    if (hintStr.toString().indexOf(" ORDERED ") >= 0 )
      return;

    if (m_bLog)
    {
      dumpHashMap(hint0leadPosMap);
      dumpVector(whereVec);
      ctx.varMap.dumpColGroups();
    }

    // For each variable, the alias of its current mapping gets its LEADING rank and every alias in
    // its column group is compared; if one ranks lower, each "X = <old mapping>" condition is
    // rewritten to that alias's column. Example: mapping t0.START_NODE_ID, group holding
    // t2.CANON_END_NODE_ID, LEADING(t2 t0): "v0.VALUE_ID = t0.START_NODE_ID" becomes "v0.VALUE_ID
    // = t2.CANON_END_NODE_ID".
    for (String currvar : ctx.varMap.equalColGroups.keySet())
    {
      int iTemp = 0; String szBestAlias = "";
      int iBestLeadPos = 0;

      String szOneColGroup = ctx.varMap.getColGroupByName(currvar);
      String szMapped = ctx.varMap.getMappingByName(currvar).trim();
      iBestLeadPos = szMapped.indexOf(".");
      szBestAlias = szMapped.substring(0, iBestLeadPos);
      // An alias missing from LEADING gets rank nTriples, worse than any listed alias.
      if (hint0leadPosMap.get(szBestAlias) == null)
        iBestLeadPos = ctx.nTriples;
      else 
        iBestLeadPos = (Integer)hint0leadPosMap.get(szBestAlias);
      
      if (iBestLeadPos == 1) // cannot be improved
        continue;

      int iOrigLeadPos = iBestLeadPos;
      String szOneColRemain = szOneColGroup; String szActualMapped = szBestAlias;
        
      // choose the alias with the best lead position
      do {
        // Walks the space-separated group entries, iTemp being the offset of the next space;
        // continue jumps to the loop condition, so an unranked alias is simply passed over.
        szOneColRemain = szOneColRemain.substring(iTemp, szOneColRemain.length()).trim();
        String szAlias = szOneColRemain.substring(0, szOneColRemain.indexOf("."));
        if (hint0leadPosMap.get(szAlias) == null)
          continue;
        int iTmpLeadPos =  (Integer)hint0leadPosMap.get(szAlias);
        if (iTmpLeadPos < iBestLeadPos)
        {
          iBestLeadPos = iTmpLeadPos;
          szActualMapped = szAlias;
        }
      } while((iTemp = szOneColRemain.indexOf(" ")) >= 0);

      if (m_bLog) log("(var,szBestAlias)=(" + currvar + "," + szActualMapped + ")\n");
      // No better alias was found, so the conditions stay as they are.
      if (iBestLeadPos == iOrigLeadPos)
        continue;
      
      int iStartPos, iEndPos;
      // Recovers the chosen alias's full column text from the group.
      iStartPos = szOneColGroup.indexOf(szActualMapped + ".");
      iEndPos = szOneColGroup.indexOf(" ", iStartPos);
      if (iEndPos < 0)
        iEndPos = szOneColGroup.length();
      String szNewMapped = szOneColGroup.substring(iStartPos, iEndPos);
        
      // rewrite every '= szMapped' condition to use szNewMapped
      int i = 0;
      for (i = 0; i < whereVec.size(); i++)
      {
        String szTmp, szTmp1;
        szTmp = (String)whereVec.elementAt(i);
        // iBestLeadPos now holds the position of '='; entries with no '=' or starting with it are
        // left alone.
        iBestLeadPos = szTmp.indexOf("=");
        if (iBestLeadPos < 1)
          continue;
        szTmp1 = szTmp.substring(iBestLeadPos + 1, szTmp.length()).trim();
        if (szTmp1.equalsIgnoreCase(szMapped))
        {
          // Drops the character just before '=', relying on the " = " spacing written by
          // buildJoin_LINK; a condition whose left side already is the new column is skipped so it
          // never becomes X = X.
          String szEqualLeftName = szTmp.substring(0, iBestLeadPos-1).trim();
          if (szEqualLeftName.equalsIgnoreCase(szNewMapped))
            continue;
          String szNewEntry = szEqualLeftName + " = " + szNewMapped;
          whereVec.set(i, szNewEntry);
          if (m_bLog) log("substitution: " + szTmp + " ==> " + szNewEntry + "\n");
        }
      }
    }
  }

  /**
   * Copies the HINT1=( ... ) text up to the first ')' and wraps it in "( " and " )" so every token
   * is space-bounded; without a ')' the result is a single space and no keyword is found. Without
   * HINT1 the default asks for NO_MERGE, LEADING and USE_NL.
   */
  private String getTopLevelHint()
  {
    String mainHint = " ";
    String strToProcess = " ";
    if (m_te != null)
    {
      strToProcess = m_te.getOptions();
    }
    int iMainPosition;
    final String stringIdentifier = "HINT1=(";
    if ((iMainPosition = strToProcess.indexOf(stringIdentifier)) >= 0)
    {
      int iNextparenPos = strToProcess.indexOf(")", 
        iMainPosition + stringIdentifier.length());
      if (iNextparenPos >= 0)
        mainHint = "( " + strToProcess.substring
          (iMainPosition + stringIdentifier.length(),
           iNextparenPos) + " )";
      if (m_bLog) log("HINT1: ", mainHint);
    }
    else
    {
      mainHint = "( NO_MERGE LEADING USE_NL )";
      if (m_bLog) 
        log("HINT1 (default): ", mainHint);
    }
    return mainHint;
  }

  /**
   * The result is a single space whatever the options, so the inner SELECT of
   * buildSQLQuery(boolean) gets no hint text.
   */
  private String getSecondLevelHint()
  {
    String mainHint = " ";

    String strToProcess = (m_te != null) ? m_te.getOptions() : " ";
    int iMainPosition;
    final String stringIdentifier = "HINT2=";
    if ((iMainPosition = strToProcess.indexOf(stringIdentifier)) >= 0)
    {
      // HINT2 is recognised but not translated
    }
    return mainHint;
  }

  private String translateTopLevelHint(String molHintStr, Vector fromVec)
  {
    StringBuffer finalHintStr = new StringBuffer("/*+ ");
    if (molHintStr.indexOf(" ORDERED ") >= 0 )
      finalHintStr.append(" ORDERED ");
    if (molHintStr.indexOf(" RESULT_CACHE ") >= 0 )
      finalHintStr.append(" RESULT_CACHE ");
    if (molHintStr.indexOf(" NO_REWRITE ") >= 0 )
      finalHintStr.append(" NO_REWRITE ");
    if (molHintStr.indexOf(" NO_QUERY_TRANSFORMATION ") >= 0 )
      finalHintStr.append(" NO_QUERY_TRANSFORMATION ");
    if (molHintStr.indexOf(" NO_MERGE ") >= 0 )
      finalHintStr.append(" NO_MERGE(inner) ");

    // pick the internal alias as the parameters
    if ((molHintStr.indexOf(" LEADING ") >= 0) ||
        (molHintStr.indexOf(" USE_NL ") >= 0) )
    {
      StringBuffer paramsStrBuffer = new StringBuffer();
      int icount;
      for (icount = 0; icount < fromVec.size(); icount++)
      {
        String s = (String)(fromVec.elementAt(icount));
        paramsStrBuffer.append(s.trim().substring
                               (MDSYS_RDFVTAB_N_SPACE.length()).trim() + " ");
      }
      if (molHintStr.indexOf(" LEADING ") >= 0)
      {
        finalHintStr.append(" LEADING(inner " +
          paramsStrBuffer.toString() + ") ");
      }
      if (molHintStr.indexOf(" USE_NL ") >= 0)
      {
        finalHintStr.append(" USE_NL(" +
          paramsStrBuffer.toString() + ") ");
      }
    }
    finalHintStr.append(" */ ");
    return finalHintStr.toString();
  }

  /**
   * Assembles WITH, SELECT (hint, optional DISTINCT), FROM and WHERE from the vectors without
   * changing them. Under USE_CID=T, END_NODE_ID references in the select and where lists become
   * CANON_END_NODE_ID; FROM entries keep their text.
   */
  public String buildSQLQuery()
  {
    boolean bLowerLevel = false; 
    if (m_te != null)
    {
      String szOptions = m_te.getOptions();
      if ((szOptions != null) && (szOptions.indexOf("USE_CID=T") >= 0))
      {
        bLowerLevel = true;
        if (m_bLog) log("USE_CID=T");
      }
    }

    StringBuffer q  = new StringBuffer();

    // The WITH clause is left out when FROM uses inline triples or a view, since then no entry
    // names its aliases.
    if((!noUseWith) && (!useVM) && withVec.size() > 0)
      q.append("WITH ").append(concatVec (withVec, ", ")).append("\n");

    if (distinct)
      q.append("SELECT ").append(hintStr).append("DISTINCT ").
        append(concatVec (selectVec, ", ", bLowerLevel)).append("\n");
    else
      q.append("SELECT ").append(hintStr).append(concatVec (selectVec, ", ", bLowerLevel)).append("\n");

    q.append("FROM ").append(concatVec (fromVec, ", ")).append("\n");
    
    // An empty where list still gives a valid WHERE clause through 1=1.
    if(whereVec.size() > 0)
      q.append("WHERE ").append(concatVec (whereVec, " AND ", bLowerLevel)).append("\n");
    else
      q.append("WHERE 1=1 ").append("\n");
    
    if(m_bLog)
      log("Final query (no opt) => : ", q.toString());

    return q.toString();
  }

  /**
   * Moves value-table lookups out of the core join: the triple joins become an inline view "inner"
   * selecting only the triple columns the value aliases need, and the value table is joined
   * outside it. Falls back to buildSQLQuery() when fLimitCoreness is false, under NOHINT or HINT0,
   * or when there is no value-table entry. Moved entries are removed from fromVec and whereVec, so
   * building the plain query afterwards gives different text.
   */
  public String buildSQLQuery(boolean fLimitCoreness)
  {
    Vector       outerFrmVct = null;
    Vector      innerJoinVct = null;
    Vector innerRdfValuesVct = null;

    if (!fLimitCoreness)
      return buildSQLQuery();

    boolean bUseCid = false;
    if (m_te != null)
    {
      String szOptions = m_te.getOptions();
      if (m_bLog) log("buildSQLQuery: options = ", szOptions);
      szOptions = szOptions + " ";

      // The added trailing space lets "NOHINT" at the very end of the options match "NOHINT ".
      if ((szOptions.indexOf("NOHINT ") >= 0) ||
          (szOptions.indexOf("NOHINT=T ") >= 0) ||
          hint0present)
      {
        return buildSQLQuery();
      }
      if (szOptions.indexOf("USE_CID=T") >= 0)
      {
        bUseCid = true; 
        if (m_bLog) log("USE_CID=T");
      }
    }

    StringBuffer q  = new StringBuffer();

    int iCont = 0;
    if ((fromVec != null) && (fromVec.size() > 0))
    {
      int iIndex = 0;
      // The index advances only when the entry stays; after a removal the next entry has shifted
      // into the same index.
      do
      {
        String szNextFrom = (String)(fromVec.elementAt(iIndex));
        if (m_bLog) log("Analyze from clause: ", szNextFrom);
        if (szNextFrom.trim().startsWith(MDSYS_RDFVTAB_N_SPACE))
        {
          iCont = 1; 
          if (outerFrmVct == null)
          {
            outerFrmVct       = new Vector();
            innerJoinVct      = new Vector();
            innerRdfValuesVct = new Vector();
          }
          if (m_bLog) log("Analyze from clause: move it out");
          outerFrmVct.add(fromVec.elementAt(iIndex));
          fromVec.remove(iIndex);
          
          // The alias, e.g. "v1" from "MDSYS.RDF_VALUE$ v1".
          String szAliasId = szNextFrom.trim().substring(MDSYS_RDFVTAB_N_SPACE.length()).trim();
          if (m_bLog) log("Analyze from clause: alias ", szAliasId);
          int jCont = 0;
          while (jCont < whereVec.size())
          {
            String szNextWhere = (String)whereVec.elementAt(jCont);
            if (m_bLog) log("Cross check where clause: cond ", szNextWhere);
            // Each condition on this alias moves out. Example: "v1.VALUE_ID = t0.START_NODE_ID"
            // adds the inner select item "t0.START_NODE_ID t0_START_NODE_ID" and the outer
            // condition "v1.VALUE_ID = inner.t0_START_NODE_ID"; the condition is removed, so jCont
            // does not advance.
            if (szNextWhere.trim().startsWith(szAliasId + "."))
            {
              int iEqualPos = szNextWhere.indexOf("=");
              String szPartialTripleColumn = szNextWhere.substring(iEqualPos+1).trim();
              String szParValueId = szPartialTripleColumn.replace(".", "_");
              whereVec.remove(jCont);
              String szSelElem = szPartialTripleColumn + " " + szParValueId;
              // Two value aliases joined on the same triple column share one inner select item.
              if (!innerJoinVct.contains(szSelElem))
                innerJoinVct.add(szSelElem); 
              String szWhereElem = szNextWhere.substring(0, iEqualPos) + "= inner." + szParValueId;
              innerRdfValuesVct.add(szWhereElem);

              if (m_bLog)
              {
                log("Cross check where clause: triple column    ", szPartialTripleColumn);
                log("Cross check where clause: triple col alias ", szParValueId);
                log("Cross check where clause: szSelElem        ", szSelElem);
                log("Cross check where clause: szWhereElem      ", szWhereElem);
              }
            }
            else
              jCont++;
          }
        }
        else
          iIndex++;
      } while (iIndex < fromVec.size());
    }      
    // Nothing was moved, so fromVec and whereVec are unchanged and the plain form applies.
    if (iCont == 0)
    {
      if (m_bLog) log("Analyze from clause: end result no value$ part to isolate out");
      return buildSQLQuery();
    }

    if((!useVM) && withVec.size() > 0)
      q.append("WITH ").append(concatVec (withVec, ", ")).append("\n");
    if (distinct)
      q.append("SELECT ").append(translateTopLevelHint(getTopLevelHint(), outerFrmVct)).
        append("DISTINCT ").append(concatVec (selectVec, ", ", bUseCid)).append("\nFROM (");
    else
      q.append("SELECT ").append(translateTopLevelHint(getTopLevelHint(), outerFrmVct)).
        append(concatVec (selectVec, ", ", bUseCid)).append("\nFROM (");

    // The inner query keeps the remaining triple FROM entries and join conditions.
    q.append("SELECT ").append(getSecondLevelHint()).append(concatVec (innerJoinVct, ", ", bUseCid));
    q.append(" FROM ").append(concatVec (fromVec, ", ")).append("\n");    
    if(whereVec.size() > 0)
      q.append("WHERE ").append(concatVec (whereVec, " AND ", bUseCid));
    else
      q.append("WHERE 1=1 ");
 
    // The outer level joins "inner" with the moved value-table aliases using only the rebuilt
    // conditions.
    q.append(") inner, ").append(concatVec (outerFrmVct, ", ")).append(" WHERE ").
      append(concatVec (innerRdfValuesVct, " AND ", bUseCid)).append("\n");
    
    if(m_bLog)
      log("Final query : ", q.toString());
    
    return q.toString();
  }

  public static String concatVec (Vector v, String sep)
  {
    return concatVec(v, sep, false);
  }

  /**
   * The pattern needs a dot directly before END_NODE_ID, so CANON_END_NODE_ID, where an underscore
   * precedes it, is left alone.
   */
  public static String concatVec (Vector v, String sep, boolean bUseCid)
  {
    StringBuffer b = new StringBuffer();
    int i;
    for(i=0;i<v.size();i++){
      if(i>0) b.append(sep);
      if (!bUseCid)
        b.append((String)v.elementAt(i));
      else
      {
        b.append(((String)v.elementAt(i)).
                 replaceAll("\\.END_NODE_ID", ".CANON_END_NODE_ID"));
      } 
    }
    return b.toString();
  }

  public String resolveModels(String[] rdfD, String infN, String infS){
    return resolveModels(rdfD, infN, infS, null);
  }

  /**
   * Builds two forms of the union of model tables "MDSYS"."RDFM_<name>" and an optional inferred
   * table "RDFI_<name>": the returned text carries INLINE hints, the one stored in basicTriples
   * does not. INF_ONLY=T drops the models. When several models are unioned, or the inferred status
   * is not VALID, duplicates collapse through GROUP BY on the three id columns with
   * MIN(END_NODE_ID), unless ALLOW_DUP=T. A vmView name switches buildJoin_LINK to that view.
   */
  public String resolveModels(String[] rdfD, String infN, String infS,
                              String vmView)
  {
    int i;
    StringBuffer q  = new StringBuffer();
    StringBuffer q1 = new StringBuffer();
    boolean fMayHaveDup = false, 
      fPartialClust = false, fUseWith = false, fInline = false;
    int n = 0;
    if (m_te != null)
    {
      String szOption = m_te.getOptions();
      if ((szOption !=  null) && (szOption.indexOf("INF_ONLY=T") >= 0))
      {
        rdfD = null;
      }
    }
    if (rdfD != null)
      n = rdfD.length;
    if (infN != null)
      n++;
    // More than one source gets an outer SELECT * wrapper when no GROUP BY wrapper is added.
    fInline = n > 1;
    if ((rdfD != null) && (rdfD.length > 1))
      fMayHaveDup = true;
    // infS must be non-null whenever infN is.
    if ((infN != null) && !infS.equals("VALID"))
      fPartialClust = true;

    // fUseWith here only means that no grouping is needed; ALLOW_DUP=T forces that case.
    if (!fPartialClust && !fMayHaveDup)
      fUseWith = true;
    
    if (m_te != null)
    {
      String szOption = m_te.getOptions();
      if ((szOption != null) && (szOption.indexOf("ALLOW_DUP=T") >= 0))
      {
        fUseWith = true;
        fPartialClust = false;
        fMayHaveDup = false;
        if (m_bLog)
          log ("ALLOW_DUP=T");
      }
      if ((szOption != null) && (szOption.indexOf("RELAX_FILTER=T") >= 0))
      {
        relaxFilter = true;
      }
    }
    
    if (fInline && fUseWith)
    {
      q.append("\nSELECT /*+ INLINE */ * FROM (");
      q1.append("\nSELECT * FROM (");
    }
 
    if(fPartialClust || fMayHaveDup)
    {
      q.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID,"
        + " MIN(END_NODE_ID) END_NODE_ID FROM (");
      q1.append("\nSELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID,"
        + " MIN(END_NODE_ID) END_NODE_ID FROM (");
    }

    if(rdfD != null){
      for(i=0;i<rdfD.length;i++){
        if(i>0){
          {
            q.append("\nUNION ALL");
            q1.append("\nUNION ALL");
          }
        }
        q.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, "+ 
                 "CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFM_"+
                 rdfD[i].toUpperCase()+"\"");
        q1.append("\nSELECT * FROM \"MDSYS\".\"RDFM_"+rdfD[i].toUpperCase()+"\"");
      }
    }

    // Models-only grouping closes here; when the inferred data needs grouping too, the GROUP BY
    // comes after it instead, so one grouping covers both.
    if(fMayHaveDup && !fPartialClust)
    {
      q.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
      q1.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
    }

    if(infN != null)
    {
      if(rdfD != null && rdfD.length > 0)
      {
        q.append("\nUNION ALL");
        q1.append("\nUNION ALL");
      }
      q.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, "+ 
               "CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFI_"+
               infN.toUpperCase()+"\"");
      // After a closed GROUP BY the union partner must list the same four columns, so SELECT * is
      // not used there.
      if (fMayHaveDup && !fPartialClust)
        q1.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, "+ 
                  "CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFI_"+
                  infN.toUpperCase()+"\"");
      else
        q1.append("\nSELECT * FROM \"MDSYS\".\"RDFI_"+infN.toUpperCase()+"\"");
    }
    
    if (fPartialClust)
    {
      q.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
      q1.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
    }

    if (fInline && fUseWith)
    {
      q.append("\n)");
      q1.append("\n)");
    }

    // Once set, useVM stays true for this object.
    if (vmView != null)
    {
      vmViewName = vmView;
      useVM = true;
    }

    // With neither models nor an inferred table, basicTriples becomes "()" and the returned text
    // is empty.
    basicTriples = "(" + q1.toString() +")";

    if(m_bLog)
      log("The WITH clause version="+q.toString()+"$\n");
    if(m_bLog)
      log("NO  WITH clause version="+q1.toString()+"$\n");

    return q.toString();
  }

  /**
   * With no clusters returns a query yielding no rows. Otherwise returns the ids of values named
   * in the RDF syntax namespace followed by an underscore and digits (a LIKE prefilter, then
   * REGEXP_LIKE) that also occur as subject, predicate or object in any listed model table.
   */
  public static String selectCMP(String[] clusters)
  {
    String ret;
    int n = clusters.length;

    if(n == 0)
      ret = "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE 0 = 1";
    else
    {
      String value_id = "v" + ".VALUE_ID";
      String value_name = "v" + ".VALUE_NAME";

      // In LIKE, '_' is a wildcard, so it is escaped with '\' to match a literal underscore.
      ret = "SELECT " + value_id + " FROM " + MDSYS_RDFVTAB_N_SPACE + "v\n" +
          " WHERE " + value_name + " LIKE 'http://www.w3.org/1999/02/22-rdf-syntax-ns#\\_%' ESCAPE '\\'\n" +
          " AND REGEXP_LIKE(" + value_name + ", 'http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*')\n" +
          "INTERSECT\n(\n";

      String start_node_id = "start_node_id", p_value_id = "p_value_id", end_node_id = "end_node_id";
      int i;
      for(i = 0; i < n; i++)
      {
        // Each model adds three UNION ALL branches, one per id column.
        String cluster_name = "\"MDSYS\".\"RDFM_" + clusters[i].toUpperCase() + "\"";
        if(i > 0)
          ret += "UNION ALL\n";

        ret += "SELECT " + start_node_id + " FROM " + cluster_name + "\n" +
            "UNION ALL\n" +
            "SELECT " + p_value_id + " FROM " + cluster_name + "\n" +
            "UNION ALL\n" +
            "SELECT " + end_node_id + " FROM " + cluster_name + "\n";
      }

      ret += ")";
    }

    ret += "\n";

    return ret;
  }

  // 
  // register a named subquery for the WITH clause
  // 
  public void addWithMap(String tn, String s)
  {
    // Stores the subquery wrapped as " (\n...)\n" under its alias and appends "alias AS (...)" to
    // withVec, so WITH entries follow the order of these calls.
    StringBuffer q = new StringBuffer();
    q.append(" (\n").append(s).append(")\n");
    withAliasToSqlMap.put(tn, q.toString());
    StringBuffer b = new StringBuffer();
    b.append(tn).append(" AS ").append(q.toString());
    addWith(b.toString());
  }
  
  private void addWith(String s)
  {
    withVec.add(s);
  }

  public void addSelect(String s)
  {
    selectVec.add(s);
  }

  public void addFrom(String s)
  {
    fromVec.add(s);
  }

  public void addWhere(String s)
  {
    whereVec.add(s);
  }

  // Map of built-in functions to their result type
  static Map<String, String> functionTypeMap()
  {
    // A new map on each call; keys are upper-case built-in names, and values are the result types
    // used when filters are validated and turned into SQL.
    Map<String, String> functionTypeMap = new HashMap<String, String>();
    functionTypeMap.put("STR", "LITERAL");
    functionTypeMap.put("LANG", "LITERAL");
    functionTypeMap.put("LANGMATCHES", "BOOLEAN");
    functionTypeMap.put("DATATYPE", "URI");
    functionTypeMap.put("BOUND", "BOOLEAN");
    functionTypeMap.put("SAMETERM", "BOOLEAN");
    functionTypeMap.put("ISURI", "BOOLEAN");
    functionTypeMap.put("ISIRI", "BOOLEAN");
    functionTypeMap.put("ISBLANK", "BOOLEAN");
    functionTypeMap.put("ISLITERAL", "BOOLEAN");
    functionTypeMap.put("REGEX", "BOOLEAN");
    return functionTypeMap;
  }

  /**
   * Optimizes a copy of the AST and splits a top-level UNION into separate clause trees. After
   * checking filters it builds one SQL per tree, joined by UNION ALL, and then joins the value
   * table. Bit 4 of outInts[0] marks a union query and bit 1 a forward-referencing filter.
   */
  public String buildSQLfromSPARQL(SQLGenContext ctx, Node wc, int[] slots, int flag,
                                   int[] outInts, List<Integer> valueIdPositions,
                                   String[] customOB)
    throws TypeException, FilterException, ParseException
  {
    Map<String, String> functionTypeMap = functionTypeMap();

    // Create the set of AST optimizers to use.
    List<SparqlQueryOptimizer> astOptimizers = new ArrayList<SparqlQueryOptimizer>();
    // The same filter-scope optimizer instance runs both before and after GGP collapsing and union
    // rewriting, as optimizeAST applies the list in order.
    FilterScopeOptimizer filterScopeOpt = new FilterScopeOptimizer(functionTypeMap);
    GGPCollapseOptimizer ggpCollapseOpt = new GGPCollapseOptimizer();
    UnionRewriteOptimizer unionRewriteOpt = new UnionRewriteOptimizer();
    // Add the optimizers
    astOptimizers.add(filterScopeOpt);
    astOptimizers.add(ggpCollapseOpt);
    astOptimizers.add(unionRewriteOpt);
    astOptimizers.add(filterScopeOpt);

    // The optimizers run on the tree returned by cloneSubTree, and their result replaces wc.
    wc = optimizeAST(wc, astOptimizers);
    // A top-level UNION yields one clause tree per branch; any other query yields one tree.
    List<ClauseTreeNode> ctUnionLst = buildCTUnionList(wc, ctx);

    setIsUnionQuery(ctUnionLst);
    if (unionQuery)
      outInts[0] = outInts[0] | TranslateEngine.FLAG_UNION_QUERY;
    
    // Filter variables are gathered across all clause trees of the union list.
    Set<String> filterVars = new HashSet<String>();
    
    // Filter variables come from every tree, so a variable filtered in one branch counts as a
    // filter variable in all of them.
    for (ClauseTreeNode ct : ctUnionLst)
      filterVars.addAll(extractFilterVars(ct));
    
    // Variables of each tree's root pattern; performJoinWithValuesOptimized joins the value table
    // for these with a plain rather than an outer join.
    Set<String> rootVars = extractAllRootVars(ctUnionLst);
    
    // Get settings for sparqlNoUseWith and sparqlUseExact before applying the filters
    buildHint(ctx, false);
   
    // May throw for an undefined filter variable and may set FLAG_BAD_FILTER;
    // preprocessClauseTrees then copies branch information up into UNION nodes, which sparqlToSQL
    // relies on.
    preprocessFilters(ctx, ctUnionLst, functionTypeMap, filterVars, outInts);
    preprocessClauseTrees(ctUnionLst);
    
    // With FLAG_BAD_FILTER set and FLAG_FROM_START clear, no SQL is produced.
    if (((flag & TranslateEngine.FLAG_FROM_START) == 0) && ((outInts[0] & TranslateEngine.FLAG_BAD_FILTER) > 0)) 
      return "";
    
    // For forward-referencing filters, customOB[0] receives an ORDER BY over the covering bindings
    // and valueIdPositions the value-id column positions. A union query also adds the position one past
    // the total column count.
    if ((outInts[0] & TranslateEngine.FLAG_BAD_FILTER) > 0)
    {
      Map<String, List<String>> coverMap = extractCoverMap(ctUnionLst);
      customOB[0]  = buildOrderByClause(coverMap);
      ctx.varMap.buildColIdxMap();
      valueIdPositions.addAll(ctx.varMap.getValueIdPositions());
      if (unionQuery)
        valueIdPositions.add(new Integer(ctx.varMap.getTotalNumCols()+1));
    }

    String q = "";

    // Need to build a SQL statement for each "main" clause tree
    int uId = 0;
    // Trees are numbered from 0 and the number is passed as unionId; later trees exist only for
    // union queries, so every tree is then parenthesised.
    for (ClauseTreeNode ct : ctUnionLst) {      
      // Pass in the filterVars set so we know which variables are involved in filters.
      if (q.equals("")) {
        q = this.sparqlToSQL(ct, ctx, slots, functionTypeMap, filterVars, uId);
        if (unionQuery)
          q = "(" + q + ")\n";
      } else
        q += ("UNION ALL\n" + "(" + this.sparqlToSQL(ct, ctx, slots, functionTypeMap, filterVars, uId) + ")\n" );
      uId++;
    }
    
    // With hint0 the root variables are also treated as result variables.
    if (hint0present)
      filterVars.addAll(rootVars);
    
    // The filter variables (plus root variables under HINT0) already carry value columns in q, so
    // the final wrap reads them from R instead of joining.
    return performJoinWithValuesOptimized(q, filterVars, rootVars, ctx, slots);
  }
   
  /**
   * True when there are several trees, or when a breadth-first walk of the single tree meets a
   * node typed UNION; the list must not be empty, and the flag is never cleared.
   */
  public void setIsUnionQuery(List<ClauseTreeNode> clauseTrees){
    if (clauseTrees.size() > 1)
      unionQuery = true;
    else {
      Queue<ClauseTreeNode> queue = new LinkedList<ClauseTreeNode>();
      queue.offer(clauseTrees.get(0));
      while (!queue.isEmpty() && (unionQuery == false)) {
        ClauseTreeNode treeNode = queue.remove();
        if (treeNode.type.equalsIgnoreCase("UNION"))
          unionQuery = true;
        else {
          for (int count = 0; count < treeNode.getNumChildren(); count++)
             queue.offer(treeNode.getChild(count));
        }
      }  
    }
  }
  
  /**
   * Builds the ORDER BY for forward-referencing filters; a union query sorts on R.RDF$L first.
   * With several paths, each binding rank gets a DECODE on R.RDF$L choosing that path's column.
   * Example: {"0":[R.X$RDFVID], "1":[R.Y$RDFVID, R.Z$RDFVID]} gives " ORDER BY R.RDF$L,
   * DECODE(R.RDF$L, '0', R.X$RDFVID, '1', R.Y$RDFVID) NULLS LAST, DECODE(R.RDF$L, '1', R.Z$RDFVID)
   * NULLS LAST", keys in map order.
   */
  public String buildOrderByClause(Map<String, List<String>> coverMap){
    String szObClause = " ORDER BY ";
    if (unionQuery)
       szObClause += ("R." + UNION_ID_COL);
    
    Set<Map.Entry<String, List<String>>> coverMapSet = coverMap.entrySet();
    // More than one entry only comes from UNION nodes or several trees, and both make unionQuery
    // true, so R.RDF$L exists here.
    if (coverMapSet.size() > 1) {
      int idx = 0;
      boolean moreBindingsExist = true;
      
      while (moreBindingsExist){
        String szCoverKeysList = "";
        moreBindingsExist = false;
        int iTemp = 0;
                            
        for (Map.Entry<String, List<String>> entry : coverMapSet) {
          if (entry.getValue().size() > idx){
              moreBindingsExist = true;
              szCoverKeysList += (", '" + entry.getKey() + "', " + entry.getValue().get(idx));
            }
        }
        
        if (szCoverKeysList.length() > 0){
          String szDecodePart = "R." + UNION_ID_COL + szCoverKeysList;
          szDecodePart = "DECODE(" + szDecodePart + ")";
          if (szObClause.equals(" ORDER BY "))
            szObClause += szDecodePart + " NULLS LAST";
          else 
            szObClause += ", " + szDecodePart + " NULLS LAST";
        }
        
        idx++;
      }   
    }
    else {
      // A single path lists its columns directly; with no columns and no union the text ends at "
      // ORDER BY ".
      for (Map.Entry<String, List<String>> entry : coverMapSet) {
        List<String> cList = entry.getValue();
        for (String cEntry : cList){
          if (szObClause.equals(" ORDER BY "))
            szObClause += (cEntry + " NULLS LAST");
          else 
             szObClause += (", " + cEntry + " NULLS LAST");
        }
      }
    }
    return szObClause;
  }
  
  /**
   * Optimizers run in list order, each receiving the previous one's output.
   */
  public Node optimizeAST(Node ast, List<SparqlQueryOptimizer> optimizers)
    throws ParseException {
    // Get a copy of the AST.
    Node copyAst = ast.cloneSubTree();
    // Run all of the optimizers on the AST.
    for (SparqlQueryOptimizer astOptimizer : optimizers)
      copyAst = astOptimizer.optimizeQuery(copyAst);
    return copyAst;
  }
  
  
  /**
   * Each tree's root ClauseTreeNode is named after ctx.srcTabName and takes the next id before
   * createClauseTree fills it.
   */
  public List<ClauseTreeNode> buildCTUnionList(Node ast, SQLGenContext ctx)
  	{
	  List<Node> astUnionLst = buildASTUnionList(ast);
	  List<ClauseTreeNode> ctUnionLst = new ArrayList<ClauseTreeNode>();
	  for (Node astN : astUnionLst){
		  ClauseTreeNode ctN = new ClauseTreeNode(ctx.srcTabName, ctnIdCtr);
		  ctnIdCtr++;
		  createClauseTree((SimpleNode)astN, ctN, ctx);
		  ctUnionLst.add(ctN);
	    }
	  return ctUnionLst;
	}
  
      
  /**
   * Splits only the shape root → one GroupGraphPattern → one GraphPatternNotTriples → one
   * UnionGraphPattern: each union branch is placed under a new root made by cloneNode. Any other
   * shape yields a list holding just the original root.
   */
  public List<Node> buildASTUnionList(Node origASTRoot)
    {
      List<Node> astUnionLst = new ArrayList<Node>();
      if (origASTRoot.jjtGetNumChildren() == 1 &&
    		  origASTRoot.jjtGetChild(0).toString().equalsIgnoreCase("GroupGraphPattern")) {
    	Node GGP = origASTRoot.jjtGetChild(0);
    	if (GGP.jjtGetNumChildren() == 1 && 
    			GGP.jjtGetChild(0).toString().equalsIgnoreCase("GraphPatternNotTriples")) {
    	  Node GPNT = GGP.jjtGetChild(0);
    	  if (GPNT.jjtGetNumChildren() == 1 &&
    		  GPNT.jjtGetChild(0).toString().equalsIgnoreCase("UnionGraphPattern")) {
    		Node newAST;
    		Node UNION = GPNT.jjtGetChild(0);
    		for (int i=0; i<UNION.jjtGetNumChildren(); i++){
    		  Node NewELEMENT = UNION.jjtGetChild(i);
    		  newAST = origASTRoot.cloneNode();
    		  // The branch object itself is attached, and its parent pointer is changed to the new
    		  // root.
    		  newAST.jjtAddChild(NewELEMENT, 0);
    		  NewELEMENT.jjtSetParent(newAST);
    		  astUnionLst.add(newAST);
    		}
    	  }
        }
      }
    
      if (astUnionLst.isEmpty()){
        astUnionLst.add(origASTRoot);
      }
      return astUnionLst;
    }

         
  /**
   * Runs per clause tree. validateVarReferences throws for undefined variables and sets bit 1 of
   * outInts[0] for forward references.
   */
  public void preprocessFilters(SQLGenContext ctx, List<ClauseTreeNode> ctJtreeLst,
      Map<String, String> functionTypeMap, Set<String> filterVars, int[] outInts) throws TypeException, FilterException {
    // Per tree, variables are collected, special filters marked, dependency sets computed and
    // filter-join variables set before references are checked; the first exception stops all later
    // trees.
    for (ClauseTreeNode ctN : ctJtreeLst){
      Set<String> ctVars = extractPatternVars(ctN);
      markSpecialFilters(ctN);
      updateCTVarDeps(ctN); 
      setFilterJoinVars(ctN, filterVars);
      validateVarReferences(ctN, ctVars, outInts);
      validateFilterExpressions(ctN, functionTypeMap);
    }
  }
                     

  /**
   * Visits nodes depth first, parents before children and children left to right, applying every
   * optimizer to every filter in list order.
   */
  public void optimizeFilters(ClauseTreeNode clauseTree, List<SparqlFilterOptimizer> filterOpts) throws FilterException {
    // Depth-first walk of the clause tree, applying every filter optimizer to every filter.
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(clauseTree);
    ClauseTreeNode nextTree = null;
    while (!s.empty() ) {
      nextTree = s.pop();
      for (Filter f : nextTree.getFilters()) {
        for (SparqlFilterOptimizer fo : filterOpts) {
          f.applyFilterOptimizer(fo);
        }
      }
      List<ClauseTreeNode> children = nextTree.children;
      
      if (children != null) {
        for (int i = children.size()-1; i >=0; i--) {
          s.push(children.get(i)); 
        }
      }
    }
  }
      
  /**
   * Each tree's covering root is keyed by the tree index as text, so keys look like "0" or
   * "1$0$1".
   */
  public Map<String, List<String>> extractCoverMap(List<ClauseTreeNode> clauseTreeUnionList) {
    HashMap<String, List<String>> coverMap = new HashMap<String, List<String>>();
    for (int idx = 0; idx < clauseTreeUnionList.size(); idx++){
      CoveringTreeNode coverT = new CoveringTreeNode(String.valueOf(idx));
      populateCoveringTree(coverT, clauseTreeUnionList.get(idx));
      updateMapForCoverT(coverT, coverMap);
    }
    return coverMap;
  } 
  
  /**
   * A UNION node gets one covering child per branch, keyed "<key>$<i>" and starting with the
   * bindings gathered so far; other nodes add their new bindings to the current node and pass it
   * to their children. Example: a root with new binding X whose child is a UNION with branches
   * binding Y and Z gives leaves "0$0" [R.X$RDFVID, R.Y$RDFVID] and "0$1" [R.X$RDFVID,
   * R.Z$RDFVID].
   */
  public void populateCoveringTree(CoveringTreeNode coverT, ClauseTreeNode clTree){
    if (clTree.type.equalsIgnoreCase("UNION")){
      int totChildCount = clTree.getNumChildren();
      for (int idx = 0; idx < totChildCount; idx++){
        CoveringTreeNode nCoverT = new CoveringTreeNode(coverT.key + "$" + String.valueOf(idx));
        nCoverT.varList.addAll(coverT.varList);
        coverT.children.add(nCoverT);
        populateCoveringTree(nCoverT, clTree.getChild(idx));
      }
    }
    else {
      for (String newVar : clTree.getNewBindings()) 
         coverT.varList.add("R." + newVar + "$RDFVID");
      
      for (int idx = 0; idx < clTree.getNumChildren(); idx++)
         populateCoveringTree(coverT, clTree.getChild(idx));     
    }
  }

  /**
   * Only leaves become map entries, each under its key with its varList as is.
   */
  public void updateMapForCoverT(CoveringTreeNode coverT, Map<String, List<String>> coverMap){
    Stack<CoveringTreeNode> s = new Stack<CoveringTreeNode>();
    s.push(coverT);
    
    while (!s.isEmpty()){
      CoveringTreeNode q = s.pop();
      if (q.children.isEmpty())
        coverMap.put(q.key, q.varList);
      else {
        for (int i = q.children.size() - 1; i >= 0; i--){
          s.push(q.children.get(i));
        }
      }
    }
  }
  
  /**
   * Post-order: a node's filter-dependency set is its own new bindings plus those of every
   * descendant, and the set is returned to the parent.
   */
  public Set<String> updateCTVarDeps(ClauseTreeNode ctN) {
    List<ClauseTreeNode> ctChilds = ctN.children;

    Set<String> resultSet = new HashSet<String>(ctN.getNewBindings());
    if (ctChilds != null) {
      for (ClauseTreeNode child : ctChilds)
        resultSet.addAll(updateCTVarDeps(child));
    }

    ctN.setFilterDepVars(resultSet);
    return resultSet;
  }
           
  /**
   * Goes through the jtree to see if all FILTER variables are defined.
   * 
   * @param ct
   * @param patternVars
   * @param outInts
   * @throws FilterException
   */
  public void validateVarReferences(ClauseTreeNode ct, Set<String> patternVars, int[] outInts) throws FilterException {
    Stack<ClauseTreeNode> tStack = new Stack<ClauseTreeNode>();
    
    // Walk the jtree collecting the new binding variables down each path.
    // A filter outside the root that uses a variable not bound so far
    // marks the query for special handling.
    Set<String> bindings = new HashSet<String>();

    // Bindings accumulate over the whole pre-order walk, not only ancestors, so a variable bound
    // by an earlier sibling counts as bound. Example: in OPTIONAL {?x :p ?y FILTER(?z > 1)}
    // followed by OPTIONAL {?x :q ?z}, a filter on ?z held by the first node sees ?z unbound and
    // is a forward reference; filters held by the Root are never flagged.
    tStack.push(ct);
    while (!tStack.empty()) {
      ClauseTreeNode t = tStack.pop();

      // Need to add bindings in the filter node itself.
      bindings.addAll(t.getNewBindings());

      // If it has filters, check them against the new bindings
      Collection<Filter> filters = t.getFilters();

      for (Filter filter : filters) {
          for (String var : filter.getVars()) {
            // A filter variable that no pattern of the tree binds is an error, not a forward
            // reference.
            if (!patternVars.contains(var)) { 
              throw new FilterException("Variable ?" + var + " is undefined");
            }

            // probFilterExists is set even with RELAX_FILTER=T; only the FLAG_BAD_FILTER bit is skipped then.
            if (!t.label.equalsIgnoreCase("Root")
                && !bindings.contains(var)) {

              probFilterExists = true;
              if (relaxFilter) {
                log("Returning duplicate/covered results for forward referencing filter");
                continue;
              }
              else {
                outInts[0] = outInts[0] | TranslateEngine.FLAG_BAD_FILTER;
              }
            }
          }
      }

      List<ClauseTreeNode> children = t.children;
      if (children != null)
        // Traverse the children from left to right since they may introduce new variables.
        for (int i = children.size()-1; i >= 0; i--) {
          tStack.push(children.get(i));
        }
    }   
  }
  

  /**
   * The first filter failing type validation throws TypeException and ends the walk.
   */
  public void validateFilterExpressions(ClauseTreeNode ct, Map<String,String> functionTypeMap) throws TypeException {
    Stack<ClauseTreeNode> tStack = new Stack<ClauseTreeNode>();
    // Walk the jtree, check all FILTER expressions
    tStack.push(ct);
    while (!tStack.empty()) {
      ClauseTreeNode t = tStack.pop();

      Collection<Filter> filters = t.getFilters();
      for (Filter filter : filters) {
        filter.validateFilter(functionTypeMap);
      }
      List<ClauseTreeNode> children = t.children;
      if (children != null)
        // Traverse the children from left to right since they may introduce new variables.
        for (int i = children.size()-1; i >= 0; i--) {
          tStack.push(children.get(i));
        }
    }
  }
  
      
  /**
   * Every node computes its special-case filter flags before validation and SQL generation read
   * them.
   */
  public void markSpecialFilters(ClauseTreeNode ct)
  {
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(ct);
    while (!s.empty()) {
      ClauseTreeNode t = s.pop();
      t.setSpecialCaseFilters();

      List<ClauseTreeNode> children = t.children;
      if (children != null)
        for (int i = children.size()-1; i >= 0; i--) {
          s.push(children.get(i)); 
        }
    }
  }


  public Set<String> extractPatternVars(ClauseTreeNode ct)
  {
    //Extract all variables occurring in patterns (BGPs)
    Set<String> tempSet = new HashSet<String>();                  
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(ct);

    while (!s.empty()) {
      ClauseTreeNode t = s.pop();             
      tempSet.addAll(t.varset.keySet());          
      List<ClauseTreeNode> children = t.children;
      if (children != null)
        for (int i = children.size()-1; i >= 0; i--) {
          s.push(children.get(i)); 
        }
    }                                                    
    return tempSet;
  }

  public Set<String> extractFilterVars(ClauseTreeNode ct)
  {
    //Extract all variables that occur in FILTER expressions
    Set<String> tempSet = new HashSet<String>();
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(ct);

    while (!s.empty()) {
      ClauseTreeNode t = s.pop();                
      Collection<Filter> filters = t.getFilters();                   
      for (Filter filter : filters){
        for (String var : filter.getVars())
          tempSet.add(var);
      }
                    
      List<ClauseTreeNode> children = t.children;
      if (children != null)
        for (int i = children.size()-1; i >= 0; i--) {
          s.push(children.get(i)); 
        }
    }                                                    
    return tempSet;
  }

  /**
   * A node's new bindings that occur in any filter (filterVars spans all trees) are marked;
   * sparqlToSQL requests full value columns only for these.
   */
  public void setFilterJoinVars(ClauseTreeNode ct, Set<String> filterVars)
  {
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(ct);

    while (!s.empty()) {
      ClauseTreeNode t = s.pop();
      Collection<String> newBindings = t.getNewBindings();
      for (String newBindingVar : newBindings) {
        if (filterVars.contains(newBindingVar))
          t.addFilterJoinVar(newBindingVar);
      }
      List<ClauseTreeNode> children = t.children;
      if (children != null)
        for (int i = children.size()-1; i >= 0; i--) {
          s.push(children.get(i)); 
        }
    }
  }


  /**
   * Starts the recursion with the root node as both current and parent and an empty
   * pattern-variable set.
   */
  public void createClauseTree(SimpleNode wc, ClauseTreeNode ct, SQLGenContext ctx)
  {
    Set<String> ptnVars = new HashSet<String>();                  
    createClauseTree(wc, ct, ct, null, ctx, ptnVars);
  }


  /**
   * Builds the clause tree by node name, threading the current parent through. The first
   * GroupGraphPattern labels ct Root; OPTIONAL (except the OPTIONAL-over-UNION shape) and UNION
   * groups get a new Non-Root child node; TriplesBlocks in one group merge into one
   * BasicGraphPattern; filters go onto the current node. Exceptions are caught and printed, so a
   * failure can leave a partly built tree.
   */
  public ClauseTreeNode createClauseTree(SimpleNode a, ClauseTreeNode ct, ClauseTreeNode parent,
      String pnm, SQLGenContext ctx, Set<String> ptnVars)
  {
    try{
      String p = a.toString();
      if(p.equalsIgnoreCase("GroupGraphPattern"))
      {
        // A null label marks the first group, which becomes the tree's Root of type WHERE.
        if (ct.label == null)
        {
          ct.setLabel("Root");
          ct.setType("WHERE");
          ct.children_left = (a.children.length) - 1;
          parent = ct;
          for (Node child : a.children)
            createClauseTree((SimpleNode)child, ct, parent, pnm, ctx, ptnVars);
          return parent;
        }
        else 
        {
          if(parent.type == null)
            parent.setType("WHERE");
          parent.children_left = (a.children.length) - 1;
          for(Node child : a.children)
            createClauseTree((SimpleNode)child, ct, parent, pnm, ctx, ptnVars);
          return parent;
        }
      }
      else if(p.equalsIgnoreCase("TriplesBlock"))
      {
        BasicGraphPattern bgp = new BasicGraphPattern();
        List<TriplesBlock> triplesBlock = new ArrayList<TriplesBlock>();
        createTB(triplesBlock, a.children, ctx);
        // The first block creates the node's pattern; a later block gets the earlier triples
        // prepended, keeping triple order.
        if ((parent.bgp) == null) {
          // Put in the triple atoms from the triples block into the BasicGraphPattern object.
          bgp.populateTriplesList(triplesBlock);
          parent.populateClauseTreeNode(bgp, ptnVars);
          return parent;
        }
        else {
          // Have to put in the triple atoms from the previous triples block before
          // the TriplesBlock can be added to the BasicGraphPattern object.
          triplesBlock.addAll(0,(parent.bgp.TBList));
          bgp.populateTriplesList(triplesBlock);
          parent.populateClauseTreeNode(bgp, ptnVars);
          return parent;
        }
      }
      else if(p.equalsIgnoreCase("GraphPatternNotTriples"))
      {
        ClauseTreeNode currClauseTree = parent;
        // A separate set, so variables added for this group do not reach the caller's set.
        Set<String> newVars = new HashSet<String>(ptnVars);
        
        // For OPTIONAL { {A} UNION {B} } no optional node is made: the nested group reaches the
        // UNION check itself and one UNION child results.
        if ((a.jjtGetChild(0).toString().equalsIgnoreCase("OptionalGraphPattern") && 
             (!isOptUnionSpecialCase(((SimpleNode)(a.jjtGetChild(0))))) ||
            a.jjtGetChild(0).toString().equalsIgnoreCase("UnionGraphPattern")))
        {
          // Create a new ClauseTreeNode and set it as the currClauseTree
          ClauseTreeNode newSubClauseTree = new ClauseTreeNode(ctx.srcTabName, ctnIdCtr);
          ctnIdCtr++;
          parent.children.add(newSubClauseTree);
          newSubClauseTree.setParent(parent);
          newSubClauseTree.setLabel("Non-Root");
          // The new node treats the parent's pattern variables as already in scope.
          newVars.addAll(parent.varset.keySet());
          currClauseTree = newSubClauseTree;
        }

        // Otherwise the BasicGraphPatterns are combined under one clause tree.
        parent.children_left--;
        for (Node child : a.children) 
          createClauseTree((SimpleNode)child,ct,currClauseTree, pnm, ctx, newVars);

        return parent;
      }
      else if(p.equalsIgnoreCase("OptionalGraphPattern"))
      {
        if(parent.type == null)
          parent.setType("Optional");

        for (Node child : a.children) {
          createClauseTree((SimpleNode) child, ct, parent, pnm, ctx,
              ptnVars);
        }
        
        return parent;
      }
      else if(p.equalsIgnoreCase("Filter"))
      {
        extractFilter(a, parent);
        return parent;
      }
      else if(p.equalsIgnoreCase("UnionGraphPattern"))
      {
        // The current node itself becomes the UNION node; each branch is a separate child with its
        // own empty variable set, so branches do not see each other's variables.
        parent.setType("UNION");
        //Since these cannot just be put under one BasicGraphPattern set the label as Non-Root.
        parent.setLabel("Non-Root");
        for (Node child : a.children)
        {
          SimpleNode childSN = (SimpleNode) child;
          ClauseTreeNode unionGroup = new ClauseTreeNode(ctx.srcTabName, ctnIdCtr);
          ctnIdCtr++;
          unionGroup.setParent(parent);
          parent.children.add(unionGroup);
          createClauseTree(childSN, unionGroup, unionGroup, pnm, ctx, new HashSet<String>());
        }
      } 
      else
      {
        // Wrapper nodes pass through, and the returned parent carries on to the next sibling.
        if(a.children != null)
        for(Node child : a.children)
          parent = createClauseTree((SimpleNode)child,ct,parent, pnm, ctx ,ptnVars);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    
    return parent;
  }
  
  // Recognises the chain OPTIONAL > group > GraphPatternNotTriples > UNION of single-child nodes.
  public boolean isOptUnionSpecialCase(SimpleNode childSN){
    boolean bReturn = false;
    if (childSN.id == sparqlParseTreeConstants.JJTOPTIONALGRAPHPATTERN && 
        childSN.jjtGetNumChildren() == 1){
      SimpleNode tChildSN = (SimpleNode)childSN.jjtGetChild(0);
      if (tChildSN.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN &&
          tChildSN.jjtGetNumChildren() == 1) {
         tChildSN = (SimpleNode)tChildSN.jjtGetChild(0);
         if (tChildSN.id == sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES &&
             tChildSN.jjtGetNumChildren() == 1) {
           tChildSN = (SimpleNode)tChildSN.jjtGetChild(0);
           if (tChildSN.id == sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN) {
             bReturn = true;
           }
         }
      }
    }        
    return bReturn;
  }

  public void preprocessClauseTrees(List<ClauseTreeNode> ctUnionLst){
    for (ClauseTreeNode ctN : ctUnionLst){
      preprocessClauseTree(ctN);
    }
  }
  
  /**
   * Starts with empty accumulators; only UNION nodes keep what is collected.
   */
  public void preprocessClauseTree(ClauseTreeNode ctJtree){
     updateCTForUnion(ctJtree, new HashMap<String,String>(),
                              new HashSet<String>(), 
                              new HashSet<String>(), 
                              new ArrayList<Filter>());
  }
  
  /**
   * Post-order: fills the given accumulators with this node's varset, new bindings, filter-join
   * variables and filters plus those of all descendants, nested unions merged first. A UNION node
   * takes the union of its branches' information, clones of all their filters and an empty
   * BasicGraphPattern, so sparqlToSQL treats it as a pattern node.
   */
  public void updateCTForUnion(ClauseTreeNode clauseTree, Map<String, String> tempVarSet,
      Set<String> tempBindings, Set<String> tempJoinFilterVars, List<Filter> tempFilters) {
    int totChildCount = clauseTree.children.size();
    List<Map<String, String>> cVarsets = new ArrayList<Map<String, String>>(totChildCount); 
    List<Set<String>> cNewBindings = new ArrayList<Set<String>>(totChildCount);
    List<Set<String>> cFilterJoinVars = new ArrayList<Set<String>>(totChildCount);
    List<List<Filter>> cFilters = new ArrayList<List<Filter>>(totChildCount);
    
    tempVarSet.putAll(clauseTree.varset);
    tempBindings.addAll(clauseTree.getNewBindings());
    tempJoinFilterVars.addAll(clauseTree.getFilterJoinVars());
    tempFilters.addAll(clauseTree.getFilters());
    
    for (int i=0; i<totChildCount; i++){
      cVarsets.add(new HashMap<String, String>());
      cNewBindings.add(new HashSet<String>());
      cFilterJoinVars.add(new HashSet<String>());
      cFilters.add(new ArrayList<Filter>());
      
      updateCTForUnion(clauseTree.children.get(i), cVarsets.get(i), cNewBindings.get(i), 
                                             cFilterJoinVars.get(i), cFilters.get(i));
      
      tempVarSet.putAll(cVarsets.get(i));
      tempBindings.addAll(cNewBindings.get(i));
      tempJoinFilterVars.addAll(cFilterJoinVars.get(i));
      tempFilters.addAll(cFilters.get(i));
    }
    
    if (clauseTree.type.equals("UNION")){
      clauseTree.varset.putAll(tempVarSet);
      clauseTree.getNewBindings().addAll(tempBindings);
      clauseTree.getFilterJoinVars().addAll(tempJoinFilterVars);
      
      for (Filter f : tempFilters){
        try {
          // Clone special-case flags are cleared here and recomputed by setSpecialCaseFilters
          // below; a clone failure is printed and that filter left out.
          Filter newF = (Filter)f.clone();
          newF.clearSpecialCase();
          clauseTree.addFilter(newF);
        }
        catch (CloneNotSupportedException e){
          e.printStackTrace();
        }
      }
      clauseTree.setSpecialCaseFilters();
      clauseTree.setBGP(new BasicGraphPattern()); 
    }
  }
     
  /**
   * Flattens nested TriplesBlock nodes and groups the other atoms three at a time (subject,
   * predicate, object) into TriplesBlock objects; the counter is per call, so fewer than three
   * trailing atoms form no triple.
   */
  public void createTB(List<TriplesBlock> triplesList, Node[] children, SQLGenContext ctx)
  {
    SimpleNode[] a = new SimpleNode[3];
    int index = 0;
    for (Node child : children)
    {
      SimpleNode c = (SimpleNode)child;
      if (c.toString().equalsIgnoreCase("TriplesBlock"))
      {
        createTB(triplesList, c.children, ctx);
      }
      else
      {
        a[index++] = c;
      }
      if (index == 3)
      {
        TriplesBlock triple = new TriplesBlock(a, ctx);
        triplesList.add(triple);
        index = 0;
      }
    }
  }

  /**
   * Splits a filter on conjunctions: Filter and ConditionalAndExpression nodes are opened and
   * every other node becomes one Filter, in left-to-right order. Example: FILTER(?a > 1 && ?b < 2)
   * gives two filters, while an OR expression stays whole.
   */
  public void extractFilter(SimpleNode n, ClauseTreeNode ctN){
    Stack<SimpleNode> nodes = new Stack<SimpleNode> ();
    nodes.push(n);

    while (!nodes.isEmpty()){
      SimpleNode node = nodes.pop();
      String p = node.toString();

      if (p.equalsIgnoreCase("ConditionalAndExpression") || 
          p.equalsIgnoreCase("Filter")) {
        for (int i = node.jjtGetNumChildren() - 1; i >= 0; i--){
          nodes.push((SimpleNode)node.jjtGetChild(i)); 
        }
      }
      else {
        ctN.addFilter(new Filter(node)); 
      }
    }
  }

  /**
   * Maps each variable to the text used to reference its value.
   * At the top level this is R.{var}. Below it, variables newly bound in the
   * node map to the V{uniqueId} alias of their BGP element (or r2.{var} for
   * match queries); all other variables map to r1.{var}.
   */
  public Map<String, String> buildFilterAliasMap
                (SQLGenContext ctx, int[] slots, ClauseTreeNode ctN, boolean fTopLevel, boolean fMatchQuery)
  {
    Map<String, String> o = new HashMap<String, String>();

    String tn = "";

    Set<String> newBindings = ctN.getNewBindings();
    BasicGraphPattern tempBgp = ctN.bgp;
    Iterator it = ctx.varMap.indexedNames.iterator();

    while(it.hasNext())
    {
      String currVar = (String)it.next();
      if (!fTopLevel)
      {
        if(newBindings.contains(currVar))
        {
          if (!fMatchQuery)
          {
            // Position names map to 0, 1 or 2 to build the BGPelements key "<var>,<pos>", e.g.
            // "X,2" for an object; that element's uniqueId gives the alias V<id>.
            String posName = ctN.varset.get(currVar);
            if (posName != null)
            {
              String posStr;
              if (posName.equalsIgnoreCase("Subject"))
                posStr = "0";
              else if (posName.equalsIgnoreCase("Predicate"))
                posStr = "1";
              else
                posStr = "2";
              o.put(currVar, "V" + tempBgp.BGPelements.get(currVar + "," + posStr).uniqueId);
            }
          }
          else
          {
            o.put(currVar, "r2." + currVar);
          }
        }
        else
        {
          o.put(currVar, "r1." + currVar);
        }
        continue;
      }
      // top level
      tn = "R." + currVar;
      o.put(currVar, tn);
    }

    return o;
  }

  public String sparqlToSQL(ClauseTreeNode ct, SQLGenContext ctx,
      int[] slots, Map<String,String> functionTypeMap, Set<String> filterVars, int unionId)
  {
    return sparqlToSQL(ct,ctx,slots,functionTypeMap,filterVars, unionId, null, false);
  }

  /**
   * Translates one clause tree. A pre-order walk starts from the root's SQL; each later pattern
   * node wraps the SQL so far as r1 and LEFT OUTER JOINs its own SQL as r2, one nesting level per
   * node. A UNION node's branches are translated recursively and glued with UNION ALL. Then
   * deferred filters, root non-local filters, the union column layout and the WITH clause are
   * added. Example: {?x :p ?y OPTIONAL {?y :q ?z}} gives "SELECT ... FROM (root) r1 LEFT OUTER
   * JOIN (child) r2 ON (...)".
   */
  public String sparqlToSQL(ClauseTreeNode ct, SQLGenContext ctx,
      int[] slots, Map<String,String> functionTypeMap, Set<String> filterVars, int unionId, Set<String> unionPtnVars, boolean fUnionQuery)
  {
    String q = new String();
    // select is populated as variables are added to the result set
    List<String> select = new ArrayList<String>();

    // Stack that does a DFS of the jtree to generate the Optional query
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();    
    Map<String, String> projectedVarsMap = new HashMap<String, String>();           
    Set<String> tempBindingSet = new HashSet<String>(); 
    Set<String> tempFilterDepVarSet = new HashSet<String>();
    List<Filter> tempFilterList = new ArrayList<Filter>();
    int count = 0;
    boolean createDummyVar = false;
    Set<String> allVars = extractClauseTreeVars(ct);                   
                        
    s.push(ct);

    while (!s.isEmpty()){
      ClauseTreeNode t = s.pop();
      List<ClauseTreeNode> children = t.children;
      
      boolean fUnionRef = false;
   
      if (t.label.equalsIgnoreCase("Root")){
        boolean forceSelection = true;
        boolean fLongTypeCtlCol = false;
        List<String> fullBind = new ArrayList<String>();
        if (t.bgp != null){

          // With HINT0 every root variable gets full value columns; otherwise only the root's
          // filter-join variables do.
          if (hint0present) {
            fullBind.addAll(t.varset.keySet());
          }
          else 
            fullBind.addAll(t.getFilterJoinVars());

          //Build varAliasMap per candidate query for FILTER and NON-JOIN optimization
          Map<String, String> alternateVarAliasMap = buildFilterAliasMap(ctx, slots, ct, false, false);
          q = t.bgpToSQL(forceSelection, fullBind, ctx, fLongTypeCtlCol,
                         slots, vmViewName, sparqlNoUseWith, 
                         sparqlUseExact, basicTriples,
                         m_te, optTrans, alternateVarAliasMap,
                         functionTypeMap, probFilterExists, unionId);
          select.addAll(fullBind);

          // The final hint needs projections made by bgpToSQL, so it is built here and spliced in
          // after the leading "SELECT", which q must start with.
          buildHint(ctx, true);
          q = "SELECT " + hintStr + q.substring("SELECT".length(), q.length()); 
        }
        else {
          String baseSelString = "SELECT null FROM DUAL ";         
          String whereString = "WHERE "; 

          // With either of the two low context-flag bits set, the dummy row also carries RDF$NULLV
          // and T0_CTXT2, which later wrappers select.
          if ((ctx.contextFlags & 3) > 0) {
            baseSelString = "SELECT null as RDF$NULLV, null as T0_CTXT2 FROM DUAL ";
          }

          //Build varAliasMap per candidate query for FILTER and NON-JOIN optimization
          Map<String, String> alternateVarAliasMap = buildFilterAliasMap(ctx, slots, ct, false, false);

          // A root without a pattern still applies its local filters to the single dummy row.
          for (Filter f : ct.getLocalFilters()){
            whereString = appendToList(whereString, f.toSQL(alternateVarAliasMap, functionTypeMap), " AND\n", "WHERE ");

          }
          if (!(whereString.equals("WHERE ")))
            q = baseSelString + whereString;
          else
            q = baseSelString;                       
        }                    
        tempBindingSet.addAll(ct.getNewBindings());
        tempFilterDepVarSet.addAll(ct.getFilterJoinVars());
      }
      else if(t.bgp != null) {
        // A dummy column is needed when the parent binds all of this node's
        // variables and an OPTIONAL child follows.
        createDummyVar = dummyVariableNeeded(t);

        boolean forceSelection = true;
        List<String> fullBind = new ArrayList<String>();
        fullBind.addAll(t.getFilterJoinVars());

        String sqlPart;
        // A UNION node has the empty pattern set by updateCTForUnion; its SQL is the parenthesised
        // UNION ALL of its branches.
        if (t.type.equals("UNION")){
          fUnionRef = true;
          String sUnionQuery = "";
          int numUnionBranches = t.getNumChildren();
          // Branch columns follow the global layout, restricted to the union's own variables.
          int[] unionLocalI = buildLocalPIDsArray(t.varset.keySet(), slots, ctx);
          
          for (int idx = 0; idx < numUnionBranches; idx++){
            // The branch index becomes unionId, and the union's variables are passed so
            // addOuterSelect gives every branch the same columns.
            String sUnionBranch = sparqlToSQL(t.getChild(idx), ctx, unionLocalI,functionTypeMap, filterVars, idx, t.varset.keySet(), true);
            if(idx==0)
              sUnionQuery += "(" + sUnionBranch + ")\n" ;
            else
              sUnionQuery += "UNION ALL\n(" + sUnionBranch + ")\n" ;
          }
          sqlPart = "(" + sUnionQuery + ")\n" ;
        } else {
          Map<String, String> alternateVarAliasMap = buildFilterAliasMap(ctx, slots, t, false, false);
          
          sqlPart = t.bgpToSQL(forceSelection, fullBind, ctx, createDummyVar, slots, vmViewName, sparqlNoUseWith,
                                sparqlUseExact, basicTriples, m_te,
                                optTrans, alternateVarAliasMap, functionTypeMap, probFilterExists, unionId);
        }

        //Accumulate all new variables from each basicGraphPattern into
        //this temp set
        tempBindingSet.addAll(t.getNewBindings());
        tempFilterDepVarSet.addAll(t.getFilterJoinVars());

        select.addAll(fullBind);

        projectedVarsMap.putAll(t.varset);

        // getAncestors gives variables bound on the path to the root; getPredecessors those of
        // every node visited earlier, including earlier siblings' subtrees.
        HashMap<String, String> resultVar = 
                                   getAncestors(t);
        HashMap<String, String> outerJoinVar = 
                                   getPredecessors(t);
        String tempQuery = "";
        tempQuery += (buildLOJSelect(t, resultVar, outerJoinVar, select, 
                                     ctx, createDummyVar, slots, tempFilterDepVarSet, fUnionRef));

        // Variables of this node bound earlier but not by an ancestor may be null on either side,
        // so both sides are merged with COALESCE and matched in the ON clause.
        HashMap<String,String> coalesceSet = 
                                   constructCoalesceSet(resultVar, outerJoinVar, (HashMap<String,String>) t.varset);

        String coalesce = "";
        if (!(coalesceSet.isEmpty()))
          coalesce += constructCoalesce(coalesceSet, tempFilterDepVarSet);

        tempQuery += coalesce;
        // The SQL built so far becomes r1 of this level.
        String fromClause = constructFrom(q);
        String joinClause = constructLOJ(sqlPart);
        String cond = constructLOJcondition(t, resultVar, ctx, slots, functionTypeMap, 
                                            tempBindingSet, tempFilterList, coalesceSet);
        q = tempQuery + fromClause + joinClause + cond;

      } else {
        // A node without a pattern joins a one-row dummy with ON (1=1), so every r1 row is kept.
        String selString = "SELECT null FROM DUAL ";
        String selHeadString = "SELECT null \n";

        if ((ctx.contextFlags & 3) > 0) {
          selString = "SELECT null as RDF$NULLV, null as T0_CTXT2 FROM DUAL ";
          
          selHeadString = "SELECT null as RDF$NULLV, null as T0_CTXT2 \n"; 
        }
       
        q = selHeadString + constructFrom(q); 
        q += constructLOJ(selString); 
        q += "ON (1=1)";
      }
      // UNION branches are translated by the recursive call above
      if (!(t.type.equals("UNION")))
      {
        for(int idx = children.size(); idx > 0; idx--){
          s.push(children.get(idx-1));              
        }
      }
    }//end while
    
    //If there is even one bad case FILTER, then wrap the SQL expression with a level
    //of SQL around it with required Case statements.
    if (!(tempFilterList.isEmpty())){
       q = wrapBadFilterCaseStmts(q, ct, ctx, slots, tempBindingSet, tempFilterDepVarSet, functionTypeMap, select, tempFilterList);
    }
   
    // Non-local root filters come last, in an outer WHERE that sees every variable of the tree.
    if (!(ct.getNonLocalFilters().isEmpty())){
      Map<String,String> alternateVarAliasMap = buildFilterAliasMap(ctx, slots, ct, true, false);
      q = addOuterFilter(q, ctx, slots, tempFilterDepVarSet, allVars, select, ct.getNonLocalFilters(), alternateVarAliasMap, functionTypeMap);
    }

    // Every tree and branch of a union query gets the same column list so UNION ALL lines up; at
    // top level unionPtnVars is null and all variables count.
    if (unionQuery){
      q = addOuterSelect(q, ctx, slots, allVars, filterVars, unionPtnVars, unionId);                           
    }
    
    // Each tree carries its own WITH clause.
    if ((withVec.size() > 0) && (!useVM) && (!sparqlNoUseWith))
      q = "WITH " + concatVec (withVec, ", ") + "\n" + q;
   
    return q;
  }

  /**
   * True when the parent has a pattern binding all of this node's variables and the node's first
   * child is an OPTIONAL; constructSelect then adds r2.Dummy$RDFVID.
   */
  private boolean dummyVariableNeeded(ClauseTreeNode t){
    boolean dummyNeeded = false;
    if (t.parent.bgp != null && t.parent.varset.keySet().containsAll(t.varset.keySet())&& 
        !t.children.isEmpty() && t.children.get(0).type.equalsIgnoreCase("Optional"))
      dummyNeeded = true;
    return dummyNeeded;
  }
  
  /**
   * Keeps the requested global column positions that belong to localVars, each variable owning
   * eight. Example: variables X and Y with slots = {0, 1, 8, 9} and localVars {Y} give {8, 9}. A null
   * slots gives all eight positions of every local variable.
   */
  public int[] buildLocalPIDsArray(Collection<String> localVars, int[] slots, SQLGenContext ctx){
    
    int CTRL_BITS_PER_VAR = 8;
    List<Integer> pIDList = new ArrayList<Integer>();
    int correctIdx = 0, pIDCount = 0 ;
    Iterator iter = ctx.varMap.indexedNames.iterator();

    while (iter.hasNext()) {
      String var = (String) iter.next();

      boolean unionVar = localVars.contains(var);
      for (int k = 0; k < CTRL_BITS_PER_VAR; k++) {
         // correctIdx advances on every requested position whoever owns it, so it stays aligned
         // with slots; kept positions keep their global numbers.
         if (slots == null || ((correctIdx < slots.length) && (pIDCount == slots[correctIdx]))) {
           if (unionVar) {
             pIDList.add(pIDCount);
           }
           correctIdx++;
         }
         pIDCount++;
      }
    }

    int[] returnI = new int[pIDList.size()];

    for (int idx = 0; idx < pIDList.size(); idx++)
       returnI[idx] = pIDList.get(idx);

    return returnI;
  
  }
  
  /**
   * Builds the ON condition of the left outer join:
   * {Parent}.v1$rdfvid = {Child}.v1$rdfvid and ..., plus the pushed
   * filters and the NOT NULL / coalesce conditions.
   * @return
   */
  public String constructLOJcondition(ClauseTreeNode t, HashMap<String, String> varsetMapping, 
      SQLGenContext ctx, int[] slots, Map<String, String> functionTypeMap, Set<String> tempBindingSet,
      List<Filter> tempFilterList, HashMap<String, String> coalesceSet){
    // onSet holds the node's variables also bound by an ancestor. Example: onSet {Y}, no filters,
    // parent Root gives "ON ((r1.Y$RDFVID= r2.Y$RDFVID OR r2.Y$RDFVID IS NULL))".
    HashMap<String,String> onSet = constructOnSet(varsetMapping, (HashMap<String,String>) t.varset);
    String condition = "ON ((1=1)";
    
    if (!(onSet.isEmpty()))
      condition = constructOn(onSet, ctx);
    
    Map<String, String> alternateVarAliasMapOptf = buildFilterAliasMap(ctx, slots, t, false, true);
    
    //GET FILTERS 
    String[] filtObj = new String[1];
    filtObj[0] = "";
    // Non-local filters of this node whose variables are all bound go into the ON clause, the rest
    // into tempFilterList. Then every deferred filter, including those just added, counts one more
    // level and enters this ON clause once all its variables are bound, unless it uses BOUND.
    processNonLocalFilters(t, alternateVarAliasMapOptf, functionTypeMap, tempBindingSet, tempFilterList, filtObj);
    processBadFilters(t, alternateVarAliasMapOptf, functionTypeMap, tempBindingSet, tempFilterList, filtObj);
    if (filtObj[0].length() > 0)
      condition = appendToList(condition, filtObj[0], " AND\n ", "");

    String incIncLineageAndCond = "";
    // Under a non-root pattern parent, the parent's own new variables must be non-null in r1, so
    // this node only joins rows where the parent matched.
    if (!(t.getParent().bgp == null)){
      HashMap<String, String> joinVar = constructAndSet(t.getParentVariables(), 
                                              getPredecessors(t.getParent()));
      if (!t.getParent().label.equalsIgnoreCase("Root") && !(joinVar.isEmpty()))
        if (onSet.isEmpty())
          incIncLineageAndCond = constructAnd1(joinVar);
        else
          incIncLineageAndCond = constructAnd1(joinVar);
    }

    if (!(coalesceSet.isEmpty())){
      incIncLineageAndCond += constructAnd(coalesceSet);
    }

    // "ON (" is closed once: on the condition itself when nothing follows, otherwise at the end of
    // the extra conditions.
    if (onSet.isEmpty() && incIncLineageAndCond.equalsIgnoreCase("")) 
      condition += ")";
    else
      incIncLineageAndCond += ")";
    return condition + incIncLineageAndCond;
  }

  /**
   * Splits columns between the join sides: ancestor variables and earlier-bound variables this
   * node does not bind come from r1, and this node's variables not bound earlier come from r2.
   * Variables in neither set are the COALESCE ones.
   */
  public String buildLOJSelect(ClauseTreeNode t, HashMap<String, String> resultVar, HashMap<String, 
                               String> outerJoinVar, List<String> select, SQLGenContext ctx, 
                               boolean createDummyVar, int[] slots, Set<String> tempBindingSet, boolean fUnionQuery)
  {
    //We need to distinguish between the select-string that
    //comes under the first sub-select and the one that comes under the
    //second sub-select
    HashMap<String,String> selectSet1 = constructSelectSet1(resultVar, outerJoinVar, (HashMap<String,String>) t.varset);

    HashMap<String,String> selectSet2 = 
      constructSelectSet2((HashMap<String,String>) t.varset, outerJoinVar);

    HashMap<String,String> selectVarSet = constructSelectSet(selectSet1,selectSet2);
   
    return constructSelect(selectSet1, selectSet2, select, ctx, 
                           createDummyVar, slots, tempBindingSet, fUnionQuery);
  }

  /**
   * For each distinct push level, ascending, adds two query levels: one turns a variable's id to
   * NULL when that level's deferred filters fail, the next nulls its other value columns when the
   * id is NULL.
   */
  public String wrapBadFilterCaseStmts(String q, ClauseTreeNode t, 
    SQLGenContext ctx, int[] slots, Set<String> tempBindingSet, 
    Set<String> filterDepVarSet, Map<String, String> functionTypeMap, List<String> select, List<Filter> tempFilterList){
    SortedSet<Integer> pushUpLevels = extractPushUpLevels(tempFilterList);
    Map<String, List<Filter>> filterDepMap = buildFilterDepMap(tempFilterList);
    
    Map<String, String> alternateVarAliasMap =buildFilterAliasMap(ctx, slots, t, true, false);
    Iterator it = pushUpLevels.iterator();

    while (it.hasNext()){
      int level = (Integer)it.next();
      q = addBadFilterCaseStmts(q, ctx, slots, tempBindingSet, filterDepVarSet, filterDepMap, alternateVarAliasMap,
                                functionTypeMap, select, level);
      q = addNestingForOptFilter(q, ctx, slots, tempBindingSet, filterDepVarSet, select);
    }
    
    return q;
  }

  /**
   * Union of every node's varset keys; sparqlToSQL passes it to addOuterFilter and addOuterSelect
   * as the set of bound variables.
   */
  public Set<String> extractClauseTreeVars(ClauseTreeNode ct){
    Set<String> allVars = new HashSet<String>();
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    s.push(ct);
    
    while(!(s.isEmpty())){
      ClauseTreeNode t = s.pop();
      allVars.addAll(t.varset.keySet());
      
      for (int i = t.children.size(); i > 0 ; i--)
        s.push(t.children.get(i-1));
    }

    return allVars;
  }

  public Set<String> extractAllRootVars(List<ClauseTreeNode> ctLst){
    Set<String> ctRootVarSet = new HashSet<String>();
    for (ClauseTreeNode ct : ctLst){
      ctRootVarSet.addAll(extractRootVars(ct));
    }
    return ctRootVarSet;
  }
  /**
   * Returns the varset of the first Root-labelled node in pre-order; a top-level tree is its own
   * Root.
   */
  public Set<String> extractRootVars(ClauseTreeNode ct){
    Set<String> rootVars = new HashSet<String>();
    Stack<ClauseTreeNode> s = new  Stack<ClauseTreeNode>();
    boolean fRootFound = false;
     s.push(ct);
     
     while(!(s.isEmpty()) && !fRootFound){
         ClauseTreeNode t = s.pop();
         if (t.label.equalsIgnoreCase("Root"))
         {  
           rootVars.addAll(t.varset.keySet());
           fRootFound = true;
         }
         else {
           for (int i = t.children.size(); i > 0; i--){
              s.push(t.children.get(i-1)); 
           }
         }
     }
     return rootVars;
  }

  /**
   * Distinct push counts in ascending order, one wrapping round each.
   */
  public SortedSet<Integer> extractPushUpLevels(List<Filter> tempFilterList){
    SortedSet<Integer> pushUpLevels = new TreeSet<Integer>();
    
    for (Filter f : tempFilterList){
      Integer pushUpLevel = new Integer(f.getPushCnt());
      pushUpLevels.add(pushUpLevel);
    }
    
    return pushUpLevels;
  }

  public Map<String, List<Filter>> buildFilterDepMap(List<Filter> tempFilterList){
    Map<String, List<Filter>> filterDepMap = new HashMap<String, List<Filter>>();
    for (Filter f : tempFilterList){
      f.updateVarDependencyMap(filterDepMap);
    }
    return filterDepMap;
  }

  /**
   * Every deferred filter counts one more level; one whose variables are now all bound and that
   * does not use BOUND is added to the ON condition, and the pushed flag stops it being added
   * twice.
   */
  public void processBadFilters(ClauseTreeNode t,Map<String,String> 
    alternateVarAliasMap, Map<String,String> functionTypeMap,
    Set<String> tempBindingSet, List<Filter> tempFilterList, String[] filtObj )
  {
    for (Filter f : tempFilterList){
      f.incrementPushCnt();
            
      if (f.isValidForVars(tempBindingSet) && (f.getSpecialCaseFlags() & Filter.BIT_USES_BOUND) <=0 &&
          !(f.getPushedToJoin())){
        filtObj[0] = appendToList(filtObj[0], f.toSQL(alternateVarAliasMap, functionTypeMap), " AND\n ", "");
        f.setPushedToJoin(true);
      }
    }
  }
  
  /**
   * Filters flagged local are not handled here. For the others, any variable not yet bound defers
   * the filter to tempFilterList; otherwise it goes into this join's condition.
   */
  public void processNonLocalFilters(ClauseTreeNode t,Map<String,String> 
    alternateVarAliasMap, Map<String,String> functionTypeMap,
    Set<String> tempBindingSet, List<Filter> tempFilterList, String[] filtObj )
  {
    for (Filter f : t.getFilters()){
      if ((f.getSpecialCaseFlags() & Filter.BIT_IS_LOCAL) <= 0){
         boolean fNonLoc = false;
         for (String v : f.getVars())
           if (!tempBindingSet.contains(v))
             fNonLoc = true;
         
         if (fNonLoc) {
            tempFilterList.add(f);
            if (relaxFilter)
              log("Allowing forward referencing FILTER:\n" + f.toString());}
         else
            filtObj[0] = appendToList(filtObj[0], f.toSQL(alternateVarAliasMap, functionTypeMap), " AND\n ", "");
      }
    }
  }
  
  /**
   * Wraps q as R and rebuilds its columns variable by variable in varMap order, keeping the
   * eight-position layout through selectNeeded: value, id (wrapped in CASE WHEN <level filters>
   * THEN id ELSE NULL when such filters exist), prefix, suffix, type, literal type, language. A
   * bound but unselected variable keeps only its id; unbound ones add nothing, though their eight
   * positions are still skipped.
   */
  public String addBadFilterCaseStmts(String q, SQLGenContext ctx, int[] slots, 
    Set<String> tempBindingSet, Set<String> filterDepVarSet,
    Map<String, List<Filter>> filterDepMap, Map<String, String> alternateVarAliasMap,
    Map<String, String> functionTypeMap, List<String> select, int level){
    String innerSelStmt = q;
    int localI = 0;
    String selStmt = "SELECT \n";
    String frmStmt = "FROM (" + q + ") R \n";
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    String caseCond = "";
    int CTRL_BITS_PER_VAR = 8;
    
    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      if (tempBindingSet.contains(currVar) && select.contains(currVar)){
        boolean fSelReq = filterDepVarSet.contains(currVar);
        boolean fValPartRequested = true;

        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + " AS " + currVar, ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
        //Check for bad Filters and apply the case statement if necessary
        caseCond = constructCaseCondition(currVar, filterDepMap, alternateVarAliasMap, functionTypeMap, level);
        String afterString = "";
        
        if (caseCond.length() > 0 )
          afterString = "(CASE WHEN (" + caseCond + ") THEN R." + currVar + "$RDFVID" + " ELSE NULL END)";
        else 
          afterString = "R." + currVar + "$RDFVID";
        
        // The id column is written in every case; this call only moves the counters past its
        // position.
        selectNeeded (fValPartRequested, fSelReq, false, slots, j, k);
        selStmt = appendToList(selStmt, afterString + " AS " + currVar + "$RDFVID", ", ", "SELECT \n");
        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$_PREFIX" + " AS " + currVar + "$_PREFIX", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$_SUFFIX" + " AS " + currVar + "$_SUFFIX", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
          
        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVTYP" + " AS " + currVar + "$RDFVTYP", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        // The first call in this block moves past the CLOB position without writing it, as these
        // wrappers carry no CLOB column.
        if (fValPartRequested || fSelReq) {

          // keeps the slot counters in step
          selectNeeded(fValPartRequested, false, true, slots, j, k);

          if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + "$RDFLTYP" + " AS " + currVar + "$RDFLTYP", ",\n ", "SELECT \n");
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
          if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + "$RDFLANG" + " AS " + currVar + "$RDFLANG", ",\n ", "SELECT \n");
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        }
      }
      else {
        if (tempBindingSet.contains(currVar)){
          //Check for bad Filters and apply the case statement if necessary
          caseCond = constructCaseCondition(currVar, filterDepMap, alternateVarAliasMap, functionTypeMap, level);
          String afterString = "";
          
          if (caseCond.length() > 0 )
            afterString = "(CASE WHEN (" + caseCond + ") THEN R." + currVar + "$RDFVID" + " ELSE NULL END)";
          else 
            afterString = "R." + currVar + "$RDFVID";
          
          selStmt = appendToList(selStmt, afterString + " AS " + currVar + "$RDFVID", ", ", "SELECT \n");
        }
        
        // Skips this variable's eight positions and moves j to the first slot at or after the next
        // variable.
        k[0] += CTRL_BITS_PER_VAR;
        j[0] = incrementJ (j[0], k[0], slots);
      }
    }

    if ((ctx.contextFlags & 3) > 0)
      selStmt = appendToList(selStmt, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT \n");

    if (probFilterExists)
      selStmt = appendToList(selStmt, "R." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT \n");
 
    // An empty list becomes SELECT NULL so the SQL stays valid.
    if (selStmt.equalsIgnoreCase("SELECT \n"))
      selStmt += ("NULL "); 

    q = selStmt + "\n" + frmStmt;
    return q;
  }
  
  /**
   * Wraps q as R and copies every column, but each value column becomes NVL2(id, column, NULL), so
   * a variable whose id the CASE level nulled also loses its value, prefix, suffix and type.
   */
  public String addNestingForOptFilter(String q, SQLGenContext ctx, int[] slots, 
    Set<String> tempBindingSet, Set<String> filterDepVarSet,
    List<String> select)
  {
    String innerSelStmt = q;
    int localI = 0;
    String selStmt = "SELECT \n";
    String frmStmt = "FROM (" + q + ") R \n";
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    String caseCond = "";
    int CTRL_BITS_PER_VAR = 8;

    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      if (tempBindingSet.contains(currVar) && select.contains(currVar)){
        boolean fSelReq = filterDepVarSet.contains(currVar);
        boolean fValPartRequested = true;

        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "NVL2(" + "R." + currVar + "$RDFVID, " + "R." + currVar + ", "
                                 + "NULL)" + " AS " + currVar, ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        selectNeeded(fValPartRequested, fSelReq, false, slots, j, k);
        selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT \n");

        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "NVL2(" +"R." + currVar + "$RDFVID" + ", " + "R." + currVar + "$_PREFIX" +
                                 ", " + "NULL)" + " AS " + currVar + "$_PREFIX", ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "NVL2(" + "R." + currVar + "$RDFVID" + ", " + "R." + currVar + "$_SUFFIX" +
                                 ", " + "NULL)" + " AS " + currVar + "$_SUFFIX", ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
          selStmt = appendToList(selStmt, "NVL2(" + "R." + currVar + "$RDFVID" + ", " + "R." + currVar + "$RDFVTYP" +
                                 ", " + "NULL)" + " AS " + currVar + "$RDFVTYP", ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (fValPartRequested || fSelReq) {
          // keeps the slot counters in step
          selectNeeded(fValPartRequested, false, true, slots, j, k);
          if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
            selStmt = appendToList(selStmt, "NVL2(" + "R." + currVar + "$RDFVID" + ", " + "R." + currVar + "$RDFLTYP" +
                                   ", " + "NULL)" + " AS " + currVar + "$RDFLTYP", ", ", "SELECT \n");
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
          if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
            selStmt = appendToList(selStmt, "NVL2(" + "R." + currVar + "$RDFVID" + ", " + "R." + currVar + "$RDFLANG" +
                                   ", " + "NULL)" + " AS " + currVar + "$RDFLANG", ", ", "SELECT \n");
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
        }
      }
      else {
        if (tempBindingSet.contains(currVar))
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT \n");
        
        k[0] += CTRL_BITS_PER_VAR;
        j[0] = incrementJ (j[0], k[0], slots);
      }
    }

    if ((ctx.contextFlags & 3) > 0)
      selStmt = appendToList(selStmt, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT \n");

    if (probFilterExists)
      selStmt = appendToList(selStmt, "R." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT \n");
    
    if (selStmt.equalsIgnoreCase("SELECT \n"))
      selStmt += ("NULL "); 

    q = selStmt + "\n" + frmStmt;
    return q;
  }

  /**
   * ANDs the SQL of the filters depending on var whose push count equals level; with none the
   * result is empty and the id stays unwrapped.
   */
  public String constructCaseCondition(String var, Map<String, List<Filter>> filterDepMap, 
                                       Map<String, String> alternateVarAliasMap, Map<String, String> functionTypeMap, int level){
    String caseCond = "";
    
    List<Filter> filters = filterDepMap.get(var);
    if (filters != null){
      for (Filter f : filters){
        if (f.getPushCnt() == level)
          caseCond = appendToList(caseCond, f.toSQL(alternateVarAliasMap, functionTypeMap), " AND ", "");
      }
    }
    
    return caseCond;
  }
  /**
   * Wraps q as R, selects the bound variables' columns in layout order and applies the given
   * non-local filters in WHERE, joined by AND; variables not bound only advance the positions.
   */
  public String addOuterFilter(String q, SQLGenContext ctx, int[] slots, Set<String> filterDepVarSet,
         Set<String> tempBindingSet, List<String> select, List<Filter> nonLocalFilter,Map<String, String> alternateVarAliasMap, Map<String, String> functionTypeMap)
  {

    String selStmt = "SELECT ";
    String frmStmt = "FROM (" + q + ") R \n";
    String condStmt = "WHERE \n";
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    int CTRL_BITS_PER_VAR = 8;

    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      boolean fSelReq = filterDepVarSet.contains(currVar);
      boolean fValPartRequested = true;

      if (tempBindingSet.contains(currVar)){
        if (select.contains(currVar)){
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + " AS " + currVar, ", ", "SELECT ");

          selectNeeded(fValPartRequested, fSelReq, false, slots, j, k);
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT ");

          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + "$_PREFIX" + " AS " + currVar + "$_PREFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + "$_SUFFIX" + " AS " + currVar + "$_SUFFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "R." + currVar + "$RDFVTYP" + " AS " + currVar + "$RDFVTYP", ", ", "SELECT ");
         
          if (fValPartRequested || fSelReq) {
            // keeps the slot counters in step
            selectNeeded(fValPartRequested, false, true, slots, j, k);
            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
              selStmt = appendToList(selStmt, "R." + currVar + "$RDFLTYP" + " AS " + currVar + "$RDFLTYP", ", ", "SELECT ");
            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
              selStmt = appendToList(selStmt, "R." + currVar + "$RDFLANG" + " AS " + currVar + "$RDFLANG", ", ", "SELECT ");
          }
        }
        else {
                    
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT ");

          k[0] +=  CTRL_BITS_PER_VAR;
          j[0] = incrementJ (j[0], k[0], slots);
        }
      }
      else {
        k[0] +=  CTRL_BITS_PER_VAR;
        j[0] = incrementJ (j[0], k[0], slots);
      }
    }

    if ((ctx.contextFlags & 3) > 0)
      selStmt = appendToList(selStmt, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT \n");

    if (probFilterExists)
      selStmt = appendToList(selStmt, "R." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT \n");

    if (selStmt.equalsIgnoreCase("SELECT "))
      selStmt += ("NULL\n");    
    else
      selStmt += ("\n");

    for (Filter f : nonLocalFilter){
        condStmt = appendToList(condStmt, f.toSQL(alternateVarAliasMap, functionTypeMap), " AND ", "WHERE \n");
    }

    q = selStmt + frmStmt + condStmt;
    return q;
  }
  
  /**
   * Appends only when the variable belongs below this select and fSelFilt is true; fSelVal picks
   * the real column or a null placeholder under the same alias.
   */
  public String buildOuterSelectElem(String szEntry, boolean fSelFilt, boolean fSelVal, boolean fInnerSelectBelow, String szValExpr, String szTypeExpr, String szColon, String szDefault ){
    String szReturn = szEntry;
    if (fInnerSelectBelow && fSelFilt ) {
      if (fSelVal)
        szReturn = appendToList(szEntry, szValExpr + szTypeExpr, szColon, szDefault);
      else 
        szReturn = appendToList(szEntry, "null " + szTypeExpr, szColon, szDefault);
    }  
    return szReturn;
  }
  /**
   * Gives each tree or branch of a union query the same column names and order so UNION ALL lines
   * up. A variable the branch does not bind gets null placeholders, and variables outside
   * localVars are left out. Example: union variables {X, Y} and a branch binding only X give X's
   * id as R.X$RDFVID and Y's id as null under Y$RDFVID. Value columns appear only for filter
   * variables.
   */
  public String addOuterSelect(String q, SQLGenContext ctx, int[] slots,
         Set<String> allVars, Set<String> filterVars, Set<String> localVars, int unionId)
  {
    String selStmt = "SELECT \n";
    String frmStmt = "FROM (" + q + ") R \n";
    // no need for WHERE clause
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    boolean fFilterUsed = false, fLocalSelVal = false;
    boolean fNoVars = false;

    fNoVars = (localVars == null) ? true : false;

    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
    
      String currVar = (String) itr.next();                                        
      boolean fLocalSelFilt = allVars.contains(currVar);
      fLocalSelVal = true;
      fFilterUsed = filterVars.contains(currVar);
      boolean fInnerSelectBelow = false;
      if (fNoVars || localVars.contains(currVar))
        fInnerSelectBelow = true;

      // Filter variables force their columns only inside a union branch; at top level the slots
      // decide.
      boolean fLocalSelExact = fFilterUsed && !fNoVars;
      if (selectNeeded(fLocalSelVal, fLocalSelExact, false, slots, j, k))
        selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar, " AS " + currVar, ", ", "SELECT \n");

      // The id column is written for every variable below this select, real or null.
      selStmt = buildOuterSelectElem(selStmt, true, fLocalSelFilt,fInnerSelectBelow, "R." + currVar + "$RDFVID", " AS " + currVar + "$RDFVID", ", ", "SELECT \n");
      // keeps the slot counters in step
      selectNeeded(fLocalSelVal, fLocalSelExact, false, slots, j, k);

      if (selectNeeded(fLocalSelVal, fLocalSelExact, false, slots, j, k))
        selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar + "$_PREFIX", " AS " + currVar + "$_PREFIX", ", ", "SELECT \n");

      if (selectNeeded(fLocalSelVal, fLocalSelExact, false, slots, j, k))
        selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar + "$_SUFFIX", " AS " + currVar + "$_SUFFIX", ", ", "SELECT \n");

      if (selectNeeded(fLocalSelVal, fLocalSelExact, false, slots, j, k))
        selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar + "$RDFVTYP", " AS " + currVar + "$RDFVTYP", ", ", "SELECT \n");

      if (fLocalSelVal) {
        selectNeeded(fLocalSelVal, fLocalSelExact, true, slots, j, k);

        if (selectNeeded(fLocalSelVal, fLocalSelExact, true, slots, j, k))
          selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar + "$RDFLTYP", " AS " + currVar + "$RDFLTYP", ", ", "SELECT \n");

        if (selectNeeded(fLocalSelVal, fLocalSelExact, true, slots, j, k))
          selStmt = buildOuterSelectElem(selStmt, fFilterUsed, fLocalSelFilt, fInnerSelectBelow, "R." + currVar + "$RDFLANG", " AS " + currVar + "$RDFLANG", ", ", "SELECT \n");
      }
    }

    if ((ctx.contextFlags & 3) > 0)
      selStmt = appendToList(selStmt, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT \n");

    if (probFilterExists && unionQuery)
      selStmt = appendToList(selStmt, "R." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT \n");
    
    if (selStmt.equalsIgnoreCase("SELECT \n"))
      selStmt += ("NULL "); 

    q = selStmt + "\n" + frmStmt;
    return q;
  }  

  /**
   * Outermost wrap around q. A variable outside resultVars has only its id in q, so the value
   * table is joined as V<n> for its value columns; a result variable already has them and joins
   * only for LONG_VALUE. The join is plain for root variables of a non-union query and outer (+)
   * otherwise. V numbers grow only when a join is added, matching the FROM list. Example: X
   * unfiltered, root variable, name requested: "V0.VALUE_NAME AS X" and "R.X$RDFVID =
   * V0.VALUE_ID".
   */
  public String performJoinWithValuesOptimized(String q, Set<String> resultVars,
    Set<String> ptnVars, SQLGenContext ctx, int[] slots)
  {
    int v = 0;
    // slots must be non-null on this path: this line and selectNeeded read its length.
    if (m_bLog)
      log("Number of non-null columns " + slots.length + "\n");

    String selStmt = "SELECT \n";
    String condStmt = "WHERE \n";
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    boolean fFilterUsed = false;

    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      
      boolean fvContributesToResult = false;
      boolean ftContributesToResult = false;
      boolean fLocalSelVal = true;
      fFilterUsed = resultVars.contains(currVar);

      if (!fFilterUsed) {
          // Perform the join with the Values$ table
          String vvName = "V" + v;
          // A null VALUE_TYPE, as for an unbound variable under the outer join, stays null instead
          // of becoming LIT.
          String typeExpr = " (CASE WHEN " + vvName + ".VALUE_TYPE IS NULL THEN NULL" +
                      " WHEN " + vvName + ".VALUE_TYPE" + " = 'UR' THEN '" + new String("URI") + "' " +
                      " WHEN " + vvName + ".VALUE_TYPE" + " = 'BN' THEN '" + new String("BLN") + "' " +
                      " ELSE '" + new String("LIT") + "' "  +
                      "END) ";

          if (selectNeeded(fLocalSelVal, false, false, slots, j, k)) {
              selStmt = appendToList(selStmt, vvName + ".VALUE_NAME AS " +
                                              currVar , ",\n ", "SELECT \n");
              fvContributesToResult = true;
            }
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

          // With probFilterExists the id column is kept even when unrequested.
          if ((selectNeeded(fLocalSelVal, false, false, slots, j, k)) || probFilterExists)
            selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID AS " + currVar + "$RDFVID", ",\n ", "SELECT \n");
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

          if (selectNeeded(fLocalSelVal, false, false, slots, j, k)) {
              selStmt = appendToList(selStmt, vvName + ".VNAME_PREFIX AS " +
                                              currVar + "$_PREFIX" , ",\n ", "SELECT \n");
              fvContributesToResult = true;
            }
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

          if (selectNeeded(fLocalSelVal, false, false, slots, j, k)) {
              selStmt = appendToList(selStmt, vvName + ".VNAME_SUFFIX AS " +
                                              currVar + "$_SUFFIX" , ",\n ", "SELECT \n");
              fvContributesToResult = true;
            }
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

          if (selectNeeded(fLocalSelVal, false, false, slots, j, k)) {
              selStmt = appendToList(selStmt, typeExpr + " AS " + currVar + "$RDFVTYP", ",\n ", "SELECT \n");
              fvContributesToResult = true;
            }
          else
            selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

          if (fLocalSelVal)
            {
              if (selectNeeded(fLocalSelVal, false, true, slots, j, k)) {
                  selStmt = appendToList(selStmt, vvName + ".LONG_VALUE AS " +
                                                  currVar + "$RDFCLOB", ",\n ", "SELECT \n");
                  ftContributesToResult = true;
                }
              else
                selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

              if (selectNeeded(fLocalSelVal, false, true, slots, j, k)) {
                  selStmt = appendToList(selStmt, vvName + ".LITERAL_TYPE AS " +
                                                  currVar + "$RDFLTYP", ",\n ", "SELECT \n");
                  ftContributesToResult = true;
                }
              else
                selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

              if (selectNeeded(fLocalSelVal, false, true, slots, j, k)) {
                  selStmt = appendToList(selStmt, vvName + ".LANGUAGE_TYPE AS " +
                                                  currVar + "$RDFLANG", ",\n ", "SELECT \n");
                  ftContributesToResult = true;
                }
              else
                selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
            }
          if (fvContributesToResult || ftContributesToResult)
            {
              if (!unionQuery && ptnVars.contains(currVar)) {
                condStmt = appendToList(condStmt, "R." + currVar + "$RDFVID = " + vvName + ".VALUE_ID",
                                                " AND \n", "WHERE \n");  
              }
              else
              condStmt = appendToList(condStmt, "R." + currVar + 
                                                "$RDFVID = " + vvName + ".VALUE_ID (+)",
                                                " AND \n", "WHERE \n");
                v++;
            }
        }
      else {
        if (selectNeeded(fLocalSelVal, false, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + " AS " + currVar, ", ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if ((selectNeeded(fLocalSelVal, false, false, slots, j, k)) || probFilterExists)
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (selectNeeded(fLocalSelVal, false, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$_PREFIX" + " AS " + currVar + "$_PREFIX", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (selectNeeded(fLocalSelVal, false, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$_SUFFIX" + " AS " + currVar + "$_SUFFIX", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (selectNeeded(fLocalSelVal, false, false, slots, j, k))
          selStmt = appendToList(selStmt, "R." + currVar + "$RDFVTYP" + " AS " + currVar + "$RDFVTYP", ",\n ", "SELECT \n");
        else
          selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

        if (fLocalSelVal)
          {
            if (selectNeeded(fLocalSelVal, false, true, slots, j, k)) {   
                selStmt = appendToList(selStmt, "V" + v + ".LONG_VALUE AS " +
                                                currVar + "$RDFCLOB", ",\n ", "SELECT \n");
                ftContributesToResult = true;
              }
            else                
              selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

            if (selectNeeded(fLocalSelVal, false, true, slots, j, k))
              selStmt = appendToList(selStmt, "R." + currVar + "$RDFLTYP" + " AS " + currVar + "$RDFLTYP", ",\n ", "SELECT \n");
            else
              selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");

            if (selectNeeded(fLocalSelVal, false, true, slots, j, k))
              selStmt = appendToList(selStmt, "R." + currVar + "$RDFLANG" + " AS " + currVar + "$RDFLANG", ",\n ", "SELECT \n");
            else
              selStmt = appendToList(selStmt, "null", ", ", "SELECT \n");
          }
        if (ftContributesToResult)
          {
            if (!unionQuery && ptnVars.contains(currVar)) {
                condStmt = appendToList(condStmt, "R." + currVar + "$RDFVID = V" + v + ".VALUE_ID",
                                                " AND \n", "WHERE \n");
            }
            else
            condStmt = appendToList(condStmt, "R." + currVar + "$RDFVID = V" + v + ".VALUE_ID (+)",
                                                " AND \n", "WHERE \n");  
            v++;
          }
      }
      selStmt += "\n";
    }                            
 
    if ((ctx.contextFlags & 3) > 0)
      selStmt = appendToList(selStmt, "R.T0_CTXT2 as T0_CTXT2 ", ", ", "SELECT \n");

    // Kept only for a union query with forward-referencing filters and no RELAX_FILTER.
    if (probFilterExists && unionQuery && !relaxFilter)
      selStmt = appendToList(selStmt, "R." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT \n") + "\n";
    
    String t = "";

    if (selStmt.equalsIgnoreCase("SELECT \n"))
      t = selStmt + ("NULL \n");
    else
      t = selStmt + ("\n");

    if(condStmt.equalsIgnoreCase("WHERE \n"))
      condStmt = "WHERE 1=1 \n";

    String frmStmt = "FROM (\n" + q + "\n" + ") R";

    // One value-table entry per join added above, V0 to V<v-1>.
    for(int idx = 0; idx < v; idx++)
      {
        frmStmt += (", " + MDSYS_RDFVTAB_N_SPACE + "V" + idx);
      }
    
    frmStmt += "\n";

    q = t + frmStmt + condStmt;

    return q;


  }

  /**
   * Builds one join level's select: variables in selSetOne come from r1 and those in selSetTwo
   * from r2, in layout order with position bookkeeping; an unselected variable keeps only its id.
   * The dummy, context and union id columns follow.
   */
  public String constructSelect(HashMap<String, String> selSetOne, 
             HashMap<String, String> selSetTwo, List<String> select, 
                SQLGenContext ctx, boolean createDummyVar, int[] slots, Set<String> tempBindingSet, boolean fUnionQuery){

    String selStmt = "SELECT ";
    int[] j = new int[1];
    j[0] = 0;
    int[] k = new int[1];
    k[0] = 0;
    boolean fFiltUsed = false;
    int CTRL_BITS_PER_VAR = 8;

    Iterator itr = ctx.varMap.indexedNames.iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      // Variables in the set passed as tempBindingSet (the filter-dependency set at the call site)
      // have their columns forced.
      boolean fSelReq = tempBindingSet.contains(currVar);
      boolean fValPartRequested = true;

      if (selSetOne.keySet().contains(currVar)) {
        if (select.contains(currVar)){
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "r1." + currVar + " AS " + currVar, ", ", "SELECT ");
          selectNeeded(fValPartRequested, fSelReq, false, slots, j, k);
          selStmt = appendToList(selStmt, "r1." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT ");

          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
             selStmt = appendToList(selStmt, "r1." + currVar + "$_PREFIX" + " AS " + currVar + "$_PREFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))          
            selStmt = appendToList(selStmt, "r1." + currVar + "$_SUFFIX" + " AS " + currVar + "$_SUFFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "r1." + currVar + "$RDFVTYP" + " AS " + currVar + "$RDFVTYP", ", ", "SELECT ");
         
          if (fValPartRequested || fSelReq) {
            
            // keeps the slot counters in step
            selectNeeded(fValPartRequested, false, true, slots, j, k);
            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
              selStmt = appendToList(selStmt, "r1." + currVar + "$RDFLTYP" + " AS " + currVar + "$RDFLTYP", ", ", "SELECT ");
            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
              selStmt = appendToList(selStmt, "r1." + currVar + "$RDFLANG" + " AS " + currVar + "$RDFLANG", ", ", "SELECT ");
          }
        }
        else {
          selStmt = appendToList(selStmt, "r1." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT ");
          k[0] += CTRL_BITS_PER_VAR;
          j[0] = incrementJ (j[0], k[0], slots);
        }
    
      }
      else if (selSetTwo.keySet().contains(currVar)){
        if (select.contains(currVar)){
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "r2." + currVar + " AS " + currVar, ", ", "SELECT ");
          selectNeeded(fValPartRequested, fSelReq, false, slots, j, k);
          selStmt = appendToList(selStmt, "r2." + currVar + "$RDFVID" + " AS " + currVar + "$RDFVID", ", ", "SELECT ");

          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "r2." + currVar + "$_PREFIX" + " AS " + currVar + "$_PREFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))               
            selStmt = appendToList(selStmt, "r2." + currVar + "$_SUFFIX" + " AS " + currVar + "$_SUFFIX", ", ", "SELECT ");
          
          if (selectNeeded(fValPartRequested, fSelReq, false, slots, j, k))
            selStmt = appendToList(selStmt, "r2." + currVar + "$RDFVTYP" + " AS " + currVar + "$RDFVTYP", ", ", "SELECT ");
         
          if (fValPartRequested || fSelReq) {
            
            // keeps the slot counters in step
            selectNeeded(fValPartRequested, false, true, slots, j, k);
            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
              selStmt = appendToList(selStmt, "r2." + currVar + "$RDFLTYP" + " AS " + currVar + "$RDFLTYP", ", ", "SELECT ");

            if (selectNeeded(fValPartRequested, fSelReq, true, slots, j, k))
               selStmt = appendToList(selStmt, "r2." + currVar + "$RDFLANG" + " AS " + currVar + "$RDFLANG", ", ", "SELECT ");
          }
        }
        else {
          selStmt = appendToList(selStmt, "r2." + currVar + "$RDFVID" + " AS " + 
                currVar + "$RDFVID", ", ", "SELECT ");
          k[0] += CTRL_BITS_PER_VAR;
          j[0] = incrementJ (j[0], k[0], slots);
        }
      }
        // Variables on neither side add nothing but still skip eight positions.
        if (!selSetTwo.containsKey(currVar) && !selSetOne.containsKey(currVar)) {
          k[0] += CTRL_BITS_PER_VAR;
          j[0] = incrementJ (j[0], k[0], slots);
        }
    }
   
    if (createDummyVar){
      selStmt = appendToList(selStmt, "r2." + "Dummy" + "$RDFVID" + " AS " + "Dummy" + "$RDFVID", ", ", "SELECT ");
    }

    // Context bit 1 takes r1's context; bit 2 takes whichever side is non-null.
    if ((ctx.contextFlags & 1) > 0) 
      selStmt = appendToList(selStmt, " r1.T0_CTXT2 as T0_CTXT2 ", ", ", "SELECT");
    else if ((ctx.contextFlags & 2) > 0) 
      selStmt = appendToList(selStmt, 
                             " nvl(r1.T0_CTXT2, r2.T0_CTXT2) as T0_CTXT2 ", ", ", "SELECT");
    // Joining a UNION node joins both sides' ids as "<r1>$<r2>", the same shape as covering keys
    // such as "0$1".
    if (probFilterExists && fUnionQuery)
       selStmt = appendToList(selStmt, "r1." + UNION_ID_COL + " || '$' || r2." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT");
    else if (probFilterExists && !fUnionQuery)
       selStmt = appendToList(selStmt, "r1." + UNION_ID_COL + " AS " + UNION_ID_COL, ", ", "SELECT");
    
    if (selStmt.equalsIgnoreCase("SELECT "))
      selStmt += ("NULL\n");    
    else
      selStmt += ("\n");

    return selStmt;

  }

  /**
   * Moves j forward to the first entry of slots not below k1, the first position of the next variable,
   * or to slots.length if there is none. j never moves backward.
   */
  private int incrementJ(int j1, int k1, int[] slots){
    int j2 = j1;
    // Example: slots {0, 1, 8}, j 0, k 8 gives 2; once every slot is passed, j becomes
    // slots.length.
    while ((j2 < slots.length) && slots[j2] < k1)
      j2++;
    return j2;
  }

  /**
   * Each entry starts with ", " as it follows a select list. The id is always merged; value
   * columns only for variables in resultVars.
   */
  public String constructCoalesce(HashMap<String, String> coalesceSet, Set<String> resultVars){
    String coalesceStmt = "";
    Iterator itr = coalesceSet.keySet().iterator();

    while (itr.hasNext()){
      String currVar = (String) itr.next();
      boolean fSelReq = resultVars.contains(currVar);
      coalesceStmt += (", COALESCE (r1." + currVar + "$RDFVID" + ", " +
          "r2." + currVar + "$RDFVID" + ") " +
          "AS " + currVar + "$RDFVID" + " \n");
      if (fSelReq){
        coalesceStmt += (", COALESCE (r1." + currVar + ", " +
            "r2." + currVar + ") " +
            "AS " + currVar + " \n");
        coalesceStmt += (", COALESCE (r1." + currVar + "$_PREFIX" + ", " +
            "r2." + currVar + "$_PREFIX" + ") " +
             "AS " + currVar + "$_PREFIX" + " \n");
        coalesceStmt += (", COALESCE (r1." + currVar + "$_SUFFIX" + ", " +
            "r2." + currVar + "$_SUFFIX" + ") " +
            "AS " + currVar + "$_SUFFIX" + " \n");
        coalesceStmt += (", COALESCE (r1." + currVar + "$RDFVTYP" + ", " +
             "r2." + currVar + "$RDFVTYP" + ") " +
             "AS " + currVar + "$RDFVTYP" + " \n");
        coalesceStmt += (", COALESCE (r1." + currVar + "$RDFLTYP" + ", " +
             "r2." + currVar + "$RDFLTYP" + ") " +
             "AS " + currVar + "$RDFLTYP" + " \n");
        coalesceStmt += (", COALESCE (r1." + currVar + "$RDFLANG" + ", " +
            "r2." + currVar + "$RDFLANG" + ") " +
            "AS " + currVar + "$RDFLANG" + " \n");
      }
    }

    return coalesceStmt;
  }

  /**
   * The aliases r1 and r2 are fixed; every ON, COALESCE and select text refers to them.
   */
  public String constructFrom(String firstSelStmt){
    return "FROM " + "(\n" + firstSelStmt + ") r1 \n";

  }

  public String constructLOJ(String secSelStmt){
    return "LEFT OUTER JOIN \n" + "(\n" + secSelStmt + "\n) r2 \n";
  }

  /**
   * Each shared variable matches when both ids are equal or r2's is null. Context bit 1 needs
   * equal contexts; bit 2 compares COALESCE forms ending in 'RDFCTX$NULLCTX', so two nulls match
   * and a null on one side matches any value. The parenthesis stays open for constructLOJcondition
   * to close.
   */
  public String constructOn(HashMap<String, String> onSet, SQLGenContext ctx){
    String onString = "ON (";

    Iterator<String> i = onSet.keySet().iterator();
    while (i.hasNext()){
      String var = i.next();
      onString = appendToList(onString, "(r1." + var + "$RDFVID" + "= r2."+ var + "$RDFVID" + 
              " OR r2." + var + "$RDFVID" + " IS NULL)", 
              " AND ", "ON (");
    }

    if ((ctx.contextFlags & 1) > 0) 
      onString = appendToList(onString, "(r1.T0_CTXT2 = r2.T0_CTXT2)", " AND ", "ON (");
    else if ((ctx.contextFlags & 2) > 0) 
      onString = appendToList(onString, 
                              "(coalesce(r1.T0_CTXT2,r2.T0_CTXT2,'RDFCTX$NULLCTX') = coalesce(r2.T0_CTXT2,r1.T0_CTXT2,'RDFCTX$NULLCTX'))", 
                 " AND ", "ON (");

    return onString;
  
  }


  /**
   * Each variable adds " AND (r1.<var>$RDFVID IS NOT NULL)".
   */
  public String constructAnd1(HashMap<String, String> andSet1){
    String andOn1= "";
    Iterator itrand1 = andSet1.keySet().iterator();

    while (itrand1.hasNext()){
      String var1 = (String) itrand1.next();
      andOn1 += " AND (r1." + var1 + "$RDFVID" + " IS NOT NULL)";
    }
    return andOn1;
  }

  /**
   * Each variable adds a condition that holds when the ids are equal or either one is null.
   */
  public String constructAnd(HashMap<String, String> andSet){
    String andOn= "";
    Iterator itrand = andSet.keySet().iterator();
     while (itrand.hasNext()){
      String var = (String) itrand.next();
      andOn = andOn+" AND (r1." + var + "$RDFVID" + "= r2."+ var + "$RDFVID" + 
              " OR r1." + var + "$RDFVID" + " IS NULL" + 
              " OR r2." + var + "$RDFVID" + " IS NULL)";
     }
     return andOn;
  }

  /**
   * Walks parents up to the Root-labelled node, collecting parent variables wherever the parent
   * has a pattern; the chain must reach a Root label.
   */
  public HashMap<String, String> getAncestors(ClauseTreeNode t){
    HashMap<String, String> ancestors = new HashMap <String, String> ();
    ClauseTreeNode x = t;
    while (!x.label.equalsIgnoreCase("Root")){
      if (x.getParent().bgp != null)
        ancestors.putAll(x.getParentVariables());
      x = x.getParent();
    }
    return ancestors;

  }

  /**
   * Collects the varsets of pattern nodes that come before t in sparqlToSQL's pre-order walk:
   * every ancestor and everything left of the path, subtrees included. Climbing from a node pushes
   * its parent again, so nodes can be visited more than once, and putAll makes repeats add
   * nothing.
   */
  public HashMap<String, String> getPredecessors(ClauseTreeNode t){
    Stack<ClauseTreeNode> s = new Stack<ClauseTreeNode>();
    HashMap<String, String> predecessors = new HashMap <String, String> ();
    ClauseTreeNode x = t;
    ClauseTreeNode current = null;
    
    if (!(x.label.equalsIgnoreCase("Root"))){
      s.push(x.getParent());
    }

    while (!(s.isEmpty())){
      current = s.pop();
      
      if (current.bgp != null)
        predecessors.putAll(current.varset);
      
      // Stops at the child the walk came from, so only earlier siblings are pushed.
      for (ClauseTreeNode i :current.children){
        if (i.equals(x))
          break;
        else
          s.push(i);
      }
      
      x = current;
      if (!(x.label.equalsIgnoreCase("Root"))){
        s.push(x.getParent());
      }
    }
    return predecessors;
  }        
  
  /**
   * Union of both maps; selectSet2 wins on a shared key.
   */
  public HashMap<String, String> constructSelectSet(HashMap<String, String> selectSet1,
               HashMap<String, String> selectSet2) {

    HashMap<String, String> constructedSelectSet = new HashMap<String, String> ();
    constructedSelectSet.putAll(selectSet1);
    constructedSelectSet.putAll(selectSet2);
    return constructedSelectSet;
  }

  /**
   * resultVar's entries plus those of outerJoinVar whose keys are not in varsetMapping.
   */
  public HashMap<String, String> constructSelectSet1(HashMap<String, String> resultVar,
                HashMap<String, String> outerJoinVar, HashMap<String, String> varsetMapping){
    HashMap<String,String> selectSet1 = new HashMap<String,String>();
    if(resultVar != null)
    selectSet1.putAll(resultVar);
    selectSet1.putAll(constructSelectSet2(outerJoinVar,varsetMapping));
    return selectSet1;
  }
                                                          
  /**
   * Entries of the first map whose keys are absent from the second; a null first map gives an
   * empty result.
   */
  public HashMap<String, String> constructSelectSet2(HashMap<String, String> varsetMapping, 
                HashMap<String, String> outerJoinVar) {
    HashMap<String,String> constructedSelectSet2 = new HashMap<String,String>();
    if(varsetMapping != null){
      for (String vars : varsetMapping.keySet()){
        if ((!(outerJoinVar.containsKey(vars)))){
        constructedSelectSet2.put(vars,varsetMapping.get(vars));
        }
      }
    }
    return constructedSelectSet2;
  }

  /**
   * The node's variables that were bound earlier but not by an ancestor.
   */
  public HashMap<String, String> constructCoalesceSet(HashMap<String, String> resultVar,
                                                      HashMap<String, String> outerJoinVar,
                                                      HashMap<String, String> varsetMapping) {
    HashMap<String,String> coalesceSet = new HashMap<String,String>();
    HashMap<String,String> secSelectSet = constructSelectSet2(outerJoinVar, resultVar);
    for (String vari : varsetMapping.keySet()){
      if (secSelectSet.containsKey(vari)){
        coalesceSet.put(vari,varsetMapping.get(vari));
      }
    }
    return coalesceSet;
  }
  
  /**
   * Keys present in both maps, with values from varsetMapping.
   */
  public HashMap<String, String> constructOnSet(HashMap<String, String> resultVar, HashMap<String, String> varsetMapping) {
      HashMap<String,String> onSet = new HashMap<String,String>();
      for(String vari : varsetMapping.keySet()) {
          if(resultVar.containsKey(vari))
              onSet.put(vari,varsetMapping.get(vari));
      }
      return onSet;
  }

  /**
   * prds without the keys of ancs.
   */
  public HashMap<String, String> constructAndSet(HashMap<String,String> prds, HashMap<String,String> ancs){
    return constructSelectSet2(prds, ancs);
  }
}
