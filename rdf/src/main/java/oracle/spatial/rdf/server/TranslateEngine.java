/*
 * Turns SPARQL or simple triple-pattern queries over RDF models into SQL text, and rewrites rule
 * antecedent and consequent patterns into resolved forms. Each entry point first resets the single
 * shared sparqlParse instance and parses into it, so its URI, literal and variable sets hold only
 * the current pattern, and calls on one engine must not overlap. translateQueryPattern resolves
 * the parsed URIs and literals to database IDs over conn, optionally applies VPD policy, then
 * hands the tree and a SQLGenContext to GenerateQuery. expandPattern and processVPDPatterns also
 * create names not yet stored, then write the rewritten patterns back into their one-element array
 * arguments.
 */
package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

public class TranslateEngine
{ sparqlParse parser;
  Connection conn;
  /**
   * Read by translateQueryPattern to pick VPD, context search, projection and length-limit
   * behaviour.
   */
  int flag; // Bit set of the FLAG_* values below

  static final int FLAG_PROJECTALL = 1;
  static final int FLAG_ENFORCEVPD = 2;
  static final int FLAG_FROM_START = 4;
  static final int FLAG_CTX_SPEC_SPARQL = 8;   // Query specification using SPARQL pattern
  static final int FLAG_CTX_PLUS_SPARQL = 16;  // Query specification using WITHIN_PLUS(...) operator

  /**
   * Result bits OR-ed into outInts[0] for the caller; they form a separate bit space from the
   * constructor flags above, so the equal values do not clash.
   */
  static final int FLAG_BAD_FILTER = 1;
  static final int FLAG_LONG_QUERY = 2;
  static final int FLAG_UNION_QUERY = 4;

  // Longest rewrite returned before falling back to start-fetch-close
  static final int MAX_REWRITE_LENGTH = 0x7FFF;
  /**
   * Option keywords such as ENF_VPD=T and OPT_SAMEAS=T are found by substring search in this
   * string.
   */
  private String m_szOptions = " ";

/**
 * Returns the m_szOptions.
 * @return String
 */
public String getOptions()
{
	return m_szOptions;
}

/**
 * Sets the m_szOptions.
 * @param m_szOptions The m_szOptions to set
 */
public void setOptions(String m_szOptions)
{
	// A null argument stores a single space so later indexOf checks never see null.
	if ( m_szOptions == null ) {
	  this.m_szOptions = " ";
	} 
	else {
      // The VPD bit is only ever added here, never cleared, so a later call without ENF_VPD=T
      // leaves enforcement on.
      if ( m_szOptions.indexOf("ENF_VPD=T") > 0 ) {
        this.flag =  this.flag |  TranslateEngine.FLAG_ENFORCEVPD;
	  }
	  this.m_szOptions = m_szOptions;
	}
}
  /**
   * Uses the server-side Oracle JDBC URL, which yields the default connection of the database
   * session the code runs in.
   */
  TranslateEngine(int flg) throws SQLException
  {
    parser = new sparqlParse((Reader) null);
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    flag=flg;
  }

  public TranslateEngine(int flg, Connection connection) throws SQLException
  {
	parser = new sparqlParse((Reader) null);
	conn = connection;
	flag=flg;
  }

  /**
   * Leaves flag at 0, so no optional behaviour is enabled and long rewrites are replaced by an
   * empty string.
   */
  TranslateEngine() throws SQLException
  { parser = new sparqlParse((Reader) null);
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
  }

/**
 * Parses without namespace bindings and returns the variable signature that parse collected.
 */
public String [] getPatternVariables(String pattern) throws ParseException,SQLException {
	parser.reset();
	parser.parse(pattern, null);
	return parser.variables.returnSignature();
}


/**
 * Parses the pattern, resolves its URIs and literals to IDs, then generates SQL through
 * GenerateQuery; outVars[0] receives the variable signature and outInts[0] may gain
 * FLAG_LONG_QUERY. Returns a plain message string instead of SQL when the root shape is not
 * recognised.
 */
public String translateQueryPattern(int[] opt,
                                    String pattern,        // SPARQL or RDFCore query
                                    String [] models,      // Name of the models
									String tripleStoreTableName,
                                    String infStatus,    // Status of the inference table
									HashMap namespaceBindings,
                                   String vmViewName,   // Virtual model view, or null
                                    String
                                    [][] outVars, int[] outInts,
                                    List<Integer> BNindices, String[] outStrs)
throws SQLException,ParseException,RDFException,TypeException,FilterException

{ boolean isSparql = false;
  boolean isSimple = false;

  SimpleNode AST=null;
  parser.reset();

  AST=parser.parse(pattern, namespaceBindings);

  // Determine the query form from the root node and its first child
  if (AST.id== sparqlParseTreeConstants.JJTINPUT)
      {
  		// Only the first child decides the form: a triple pattern means the simple form, a group
  		// graph pattern means SPARQL.
  		SimpleNode child=(SimpleNode)AST.jjtGetChild(0);
		 if (child.id==sparqlParseTreeConstants.JJTTRIPLEPATTERN)
			isSimple=true;
		else if (child.id==sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN)
		        isSparql=true;
		else System.out.println("Unexpected AST firstChild id: "+child.id+"\n");
		}
  else { System.out.println("Unexpected AST root id: "+AST.id+"\n");
	}

 // Neither form recognised ends here with a message string rather than an exception, before any
 // database work.
 if (isSparql || isSimple) {} else return "Unrecognized RDF Query format!";

 // Do URI resolving
  parser.URIs.resolve(conn);


  // Must follow URIs.resolve, because the canonical lookup binds the IDs that resolve stored; any
  // position of OPT_SAMEAS=T counts.
  if ((this.getOptions().indexOf("OPT_SAMEAS=T") != -1))
     { parser.URIs.updateToCanonicalIDs(conn,tripleStoreTableName);
     }

  // Do literal resolving
  parser.literals.resolve(conn);

  // VPD accepts only the SPARQL form and rewrites the tree in place before SQL generation sees it.
  if ((flag&TranslateEngine.FLAG_ENFORCEVPD)>0)
  { if (!isSparql) throw new ParseException("VPD: Unrecognized RDF Query format for VPD. Use SPARQL");
       sparqlSemAnalyzer sa1=new sparqlSemAnalyzer(models, true, conn, parser.URIs, parser.literals);
        // Enforce VPD Policy on the query
    if (AST instanceof ASTInput)
       {	sa1.applyVPDPolicy(AST);
      }
    else
    { throw new RDFException("RDFVPD Internal Error [root node is not of ASTInput type]");
    }

  }

  // Generate SQL statement
  SQLGenContext context = new SQLGenContext();
  // This alias must match the one registered with addWithMap below, which maps it to the resolved
  // triple table.
  context.srcTabName = "BASIC_TRIPLES";
	  context.URImap=parser.URIs;
	  context.varMap=parser.variables;
	  context.litMap=parser.literals;
    // set up RDFCTX context flags if requested
    if ((flag&(TranslateEngine.FLAG_CTX_SPEC_SPARQL|TranslateEngine.FLAG_CTX_PLUS_SPARQL))>0)
    { if (!isSparql) throw new ParseException("CTX: Unrecognized RDF Query format for Semantic Search. Use SPARQL");
    // Bit 1 of contextFlags marks a SPARQL query specification, bit 2 the WITHIN_PLUS form; both
    // may be set.
    if ((flag&TranslateEngine.FLAG_CTX_SPEC_SPARQL)>0)
     {  context.contextFlags|=1;
     }
    if ((flag&TranslateEngine.FLAG_CTX_PLUS_SPARQL)>0)
     {  context.contextFlags|=2;
     }
  }

  // Rewrite query
	GenerateQuery generateQuery=new GenerateQuery(pattern.endsWith(" "), this);
	 // Turns the model list, inference status and optional virtual model view into the table text
	 // aliased as BASIC_TRIPLES.
	 String sTripleStoreTable=generateQuery.resolveModels(models, tripleStoreTableName, infStatus, vmViewName);
  generateQuery.addWithMap("BASIC_TRIPLES", sTripleStoreTable);
  if (isSparql)
    pattern=generateQuery.buildSQLfromSPARQL(context, AST, opt,flag,outInts,BNindices,outStrs);
  else
  { generateQuery.buildHint(context, false);
    generateQuery.buildJoin_LINK(context, AST);
    // With FLAG_PROJECTALL, null is passed instead of opt to the value join.
    if ((flag&TranslateEngine.FLAG_PROJECTALL)!=0)
      generateQuery.buildJoin_VALUE(context, null);
    else
      generateQuery.buildJoin_VALUE(context, opt);
    generateQuery.buildHint(context, true);
    // The where clause is adjusted only when the hint builder reported hint0present.
    if (generateQuery.hint0present)
      generateQuery.adjustWhereVec(context);
    pattern=generateQuery.buildSQLQuery(true);
  }
  // Filled after generation from the same parse, so the column order matches the variables in the
  // SQL.
  outVars[0]=parser.variables.returnSignature();
   // Do not return huge queries unless FLAG_FROM_START is set
  if ( ((flag&TranslateEngine.FLAG_FROM_START)==0) && pattern.length() > TranslateEngine.MAX_REWRITE_LENGTH)
    {
		GenerateQuery.log( "Query length ["+pattern.length()+
                              "] exceedes max query rewrite length ["+
                              TranslateEngine.MAX_REWRITE_LENGTH+
                              "] ... falling back to start-fetch-close strategy\n");
		pattern = "";
		outInts[0] |= TranslateEngine.FLAG_LONG_QUERY;
    }

  return pattern;
}

/**
 * Renders each three-atom triple as "(s p o)" and joins the triples with no separator, e.g. a
 * variable x, a URI u and raw literal abc give (?x <u> "abc"). When reifStmtsUris is given, the ID
 * of each URI in predicate position is looked up in uriset and added to it.
 */
public String unparse(Vector triples,
                      HashSet reifStmtsUris,
				      oracle.spatial.rdf.server.URIset uriset)
{
  String returnStr = "";
  Iterator triplesIter = triples.iterator();

  while (triplesIter.hasNext())
      {
	 ASTTripleAtom[] atoms = (ASTTripleAtom[]) triplesIter.next();

	 returnStr += "(";

         for (int i = 0; i < 3; i++)
	     {
		 ASTTripleAtom atom = atoms[i];
	
		 // A space goes before the second and third atoms even when an unknown atom type adds no
		 // text.
		 if (i > 0) returnStr += " ";
	
		 switch (atom.type)
		     {
		     case 0:   returnStr += "?"+atom.name; break;          // variable
		     case 1:   returnStr += "<"+atom.name+">";             // URI
                                         // Only the predicate slot (i == 1) contributes IDs, and
                                         // the HashSet drops duplicates.
                                         if ((i==1) && (reifStmtsUris!=null))
                                            reifStmtsUris.add(uriset.get(atom.name)); break;
			 case 2: returnStr += atom.name; break;              // value specified
		     case 3: returnStr += "\""+atom.name+"\""; break;      // raw literal
		     case 4:    returnStr += "\""+atom.name+"\"@"+atom.litLang; break;   // language literal
		     case 5:
		     case 6:    returnStr += "\""+atom.name+"\"^^<"+atom.litType+">"; break;   // typed literal
                default: break;
		     }
	     }
    
    	 returnStr += ")";
      }
   return returnStr;
  }

/**
 * antecedent and consequent are one-element in/out arrays: their text is parsed, and the resolved
 * rendering is written back. An empty antecedent means the rule has none. Returns the predicate
 * IDs collected by unparse, or null when there are none.
 */
public long[] expandPattern (String antecedent[], String consequent[],
                             HashMap namespaceBindings,
                             int nInputBNs[], int nOutputBNs[])
                throws ParseException, SQLException, RDFException
{ ASTInput antec=null;
  ASTInput consec=null;
  Set antecVars=null,consecVars;
  HashSet reifStmtsUris=new HashSet();
  Iterator reifStmtIter;

  parser.reset();
  // An empty antecedent skips both parsing and the bound-variable check.
  if (antecedent[0].equals(""))
  {
    antec=null;
    antecVars=null;
  }
  else
  {
    antec=parser.parse(antecedent[0], namespaceBindings);
    // Extract bound variable names
    antecVars=parser.variables.set.keySet();
  }
  consec=parser.parse(consequent[0], namespaceBindings);
  // Extract bound variable names
  consecVars=parser.variables.set.keySet();

  // The variables of consequent must be bound in antecedent
  if (antecVars!=null) consecVars.removeAll(antecVars);
  // Any consequent variable left after removing antecedent variables is unbound and aborts with
  // RDFException before any database work.
  if (!(consecVars.isEmpty()))
     throw new RDFException("Consequent variable '"+
                 consecVars.iterator().next()+ "' is unbound in antecedent.");

  // Resolve URIs and literals, creating the missing ones
  parser.URIs.resolve(conn);
  // Names not found by resolve are created, so every URI and literal has an ID before unparse
  // reads them.
  parser.URIs.createUnresolved(conn);
  parser.literals.resolve(conn);
  parser.literals.createUnresolved(conn);
  if (antec!=null)
  {
    antec.collect();
    antecedent[0]=unparse(antec.getTriples(), reifStmtsUris, parser.URIs);
  }
  consec.collect();
  consequent[0]=unparse(consec.getTriples(), reifStmtsUris, parser.URIs);
  // Get the integer params
  nInputBNs[0]=consec.getNTriples();
  nOutputBNs[0]=consec.getNVars();
  if (reifStmtsUris.isEmpty()) {return null;}
  else
  { long[] returnArr=new long[reifStmtsUris.size()];
    int i=0;
	reifStmtIter=reifStmtsUris.iterator();
    while (reifStmtIter.hasNext())
    { returnArr[i]=Long.parseLong((String)reifStmtIter.next());
      i++;
    }
    return returnArr;
  }
}

/**
 * Like expandPattern but for VPD patterns: an antecedent is required, database errors are rethrown
 * as RDFException, and sparqlSemAnalyzer fills the returned list with policy information before
 * both patterns are rewritten as SPARQL text.
 */
public ArrayList<String> processVPDPatterns(String antecedent[], String consequent[],
                             HashMap namespaceBindings)
                throws ParseException, RDFException
{ ASTInput antec=null;
  ASTInput consec=null;
  Set antecVars,consecVars;
  ArrayList vpdPolicyInfos=new ArrayList();

  parser.reset();

    antec=parser.parse(antecedent[0], namespaceBindings);
    // Extract bound variable names
    antecVars=parser.variables.set.keySet();

  consec=parser.parse(consequent[0], namespaceBindings);
  // Extract bound variable names
  consecVars=parser.variables.set.keySet();

  int origSize=consecVars.size();
  // The variables of consequent must be bound in antecedent
  if (antecVars!=null) consecVars.removeAll(antecVars);
  // Unchanged size means no consequent variable is bound by the antecedent, which this method
  // rejects.
  if (origSize==consecVars.size()) throw new RDFException("invalid apply pattern with all unbound variables");

  // Resolve URIs and literals, creating the missing ones
  try {
  parser.URIs.resolve(conn);
  parser.URIs.createUnresolved(conn);
  parser.literals.resolve(conn);
  parser.literals.createUnresolved(conn);
  }
  catch (SQLException e) {throw new RDFException ("URI/Literal resolution error:"+e.getMessage());}

  // Receives only the consequent variables left unbound after the removal above.
  sparqlSemAnalyzer.processVPDConstraint(consecVars,antec,consec,parser.URIs, parser.literals, vpdPolicyInfos);

  antecedent[0]=sparqlSemAnalyzer.unparseSparql(antec);
  consequent[0]=sparqlSemAnalyzer.unparseSparql(consec);

  return vpdPolicyInfos;
}

  /**
   * Registers the Oracle driver, opens a thin connection, builds an engine with FLAG_PROJECTALL
   * and FLAG_FROM_START, and prepares a prefix map and one model name.
   */
  public static void main(String args[])
     throws SQLException,ParseException,RDFException,TypeException,FilterException
  {
	 java.sql.Connection conn=null;
	 int[] nty=new int[5];
	 String [] models1 = new String [1];
	 HashMap map=new HashMap();

    String sConnstr="jdbc:oracle:thin:@(description="+
        "(address=(host=rdfdb.example)(protocol=tcp)(port=2348))"+
		"(connect_data=(sid=sdo1)))";

    DriverManager.registerDriver(new OracleDriver());
    conn=DriverManager.getConnection(sConnstr,"demo_user","<password>");
	new TranslateEngine(FLAG_PROJECTALL | FLAG_FROM_START, conn);

String sVarlist[][] = new String[1][1];

		// Each prefix is added only when absent, so an existing binding for it is kept.
		if (!map.containsKey("rdf")) map.put ("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		if (!map.containsKey("rdfs")) map.put ("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
		if (!map.containsKey("xsd")) map.put ("xsd", "http://www.w3.org/2001/XMLSchema#");
		if (!map.containsKey("owl")) map.put ("owl", "http://www.w3.org/2002/07/owl#");
		if (!map.containsKey("dc")) map.put ("dc", "http://purl.org/dc/elements/1.1/");
		if (!map.containsKey("dcterms")) map.put ("dcterms", "http://purl.org/dc/terms/");
		if (!map.containsKey("orardf")) map.put ("orardf", "http://xmlns.oracle.com/rdf/");

	models1[0]="RDFCTX_MOD_1";
  
  }
}
