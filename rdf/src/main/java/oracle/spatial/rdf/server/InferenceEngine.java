package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class InferenceEngine
{
  // handles to the user-specified inputs ...
  String[] models;		// name of models to query
  String[] rulebases;		// name of rulebases to use in queries
  String   dest;		// where to put the inferred triples

  // JDBC connection
  Connection conn;		// made once ..., saves time

  // structure for holding rules
  LinkedList axioms;		// rules concluding constants
  				// should be quite short
  LinkedList rules;		// other rules (queries)

  URIset URIs;			// manages set unique URI identities
  LiteralSet literals;		// manages unique literal identities

  String srcQuery;		// source triples query

  // use this flag to set up calls to rdfs:ContainerMembershipProperty
  // if true, then must compute rdfs:ContainerMembershipProperty
  // axioms and put them into the triple store
  boolean rdfsCMPAxioms;

  InferenceEngine(String[] models, String[] rulebases, String dest)
    throws SQLException
  {
    this.models = models;
    this.rulebases = rulebases;
    this.dest = dest;
    this.conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    this.rules = new LinkedList();
    this.axioms = new LinkedList();
    this.rdfsCMPAxioms = false;		/* assume no cmp axioms */
  }

  // run()
  public void run()
    throws java.sql.SQLException, RDFException, ParseException
  {
    try
    {
      loadRules();
      resolveNames();
      createTransientTable();
      generateSource(null);
      runRules();
    }
    finally
    {
      closeRules();
    }
  }

  // update()
  // same as run(), with the source generated for the given model
  public void update( String model )
    throws java.sql.SQLException, RDFException, ParseException
  {
    try
    {
      loadRules();
      resolveNames();
      createTransientTable();
      generateSource(model);
      runRules();
    }
    finally
    {
      closeRules();
    }
  }

  // loadRules()
  // based on the set of rulebases specified in the query,
  // put them into linkedlist - rules
  public void loadRules()
    throws SQLException, RDFException, ParseException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    sparqlParse rulePrs = new sparqlParse((java.io.Reader) null);

    try
    {
      String query= "";

      for (int i = 0; i < rulebases.length; i++)
      {
        if (i > 0) query = query + "\nUNION ALL\n";
        query = query +
          "SELECT ? || " +
          "rule_name name, " +
          "consequents, antecedents, filter\n" +
          "FROM MDSYS.RDFR_" + checkRulebaseName(rulebases[i]);
      }

      query =
        "SELECT MIN(NAME) NAME, consequents, antecedents, filter\n" +
        "FROM (" + query + ")\n" +
        "GROUP BY consequents, antecedents, filter";

      stmt = conn.prepareStatement(query);
      for (int i = 0; i < rulebases.length; i++)
        stmt.setString(i + 1, rulebases[i] + "-");
      rs = stmt.executeQuery();

      while (rs.next())
      {
        Rule r = new Rule(rs);
        r.parse(rulePrs);
        // type 1: axiom rule
        if (r.type == 1)
          axioms.add(r);
        else 
          rules.add(r);
        if (r.name.endsWith("-RDFS12"))
          rdfsCMPAxioms = true;
      }

      URIs = sparqlParse.URIs;
      literals = sparqlParse.literals;
    }
    finally
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
  }

  // checkRulebaseName()
  // a rulebase name forms part of a table name, so it must be
  // a plain identifier
  private static String checkRulebaseName(String name)
    throws SQLException
  {
    if (name == null || name.length() == 0)
      throw new SQLException("invalid rulebase name: " + name);
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#'))
        throw new SQLException("invalid rulebase name: " + name);
    }
    return name;
  }

  //  resolveNames()
  //  bind all of the constants and literals to database identifiers
  public void resolveNames()
    throws SQLException
  {
    ListIterator li;

    // periodically encounter queries which use the CMP construct
    // rdfs:ContainerMembershipProperty
    // need to ensure it is resolved
    if (rdfsCMPAxioms)
    {
      URIs.put( "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#domain" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#range" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#Resource" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty" );
    }

    URIs.resolve(conn);
    literals.resolve(conn);

    // other constants are bound through URIs and literals
    for (li = axioms.listIterator(); li.hasNext();)
      ((Rule) li.next()).resolve(conn, URIs, literals);

    // other constants are bound through URIs and literals; as a rule's
    // consequents may create a constant of another's antecedents, the
    // rules left ignored are tried again until a pass resolves none
    LinkedList<Rule> ignored = new LinkedList<Rule>(rules);
    int before;
    do
    {
      before = ignored.size();
      for (Iterator<Rule> it = ignored.iterator(); it.hasNext();)
      {
        Rule r = it.next();
        r.resolve(conn, URIs, literals);
        if (!r.ignore) it.remove();
      }
    } while (ignored.size() < before);
  }


  // collectStats()
  // invoked to collect stats on the intermediate tables
  // rarely does anything interesting, but when tables become
  // large, better plans can be used and the process hastened.
  private void collectStats()
    throws SQLException
  {
    CallableStatement stmt = null;
    StringBuffer pb = new StringBuffer();

    try
    {
      pb.append(" { call mdsys.rdf_apis.analyze_intermediate } ");
      stmt = conn.prepareCall(pb.toString());
      stmt.execute();
      stmt.close();
    }
    catch (SQLException sqle)
    {
      try
      {
        if (stmt != null) stmt.close();
      } catch (SQLException _ignore) {}
      throw sqle;
    }
  }


  // getRowCount()
  // returns number of rows in dest table
  private int getRowCount()
    throws SQLException
  {
    PreparedStatement stmt = null;
    int nrows = 0;
    try
    {
      stmt = conn.prepareStatement(
		"select count(1) from " + dest );
      ResultSet rs = stmt.executeQuery();
      if (rs.next())
      {
        nrows = rs.getInt(1);
	rs.close();
      }
      stmt.close();
    }
    catch (SQLException sqle)
    {
      try
      {
        if (stmt != null) stmt.close();
      } catch (SQLException _ignore) {}
      throw sqle;
    }

    return nrows;
  }


  // runRules()
  //  one rule at a time, apply and add them into dest
  public void runRules()
    throws SQLException, RDFException
  {
    int nnew;

    ListIterator li;
    int accRows;	// need to count as it accumulates

    SQLGenContext scx = new SQLGenContext();

    runAxioms();

    scx.srcTabName = "BASIC_TRIPLES";
    scx.URImap = URIs;
    scx.litMap = literals;

    // get SQL for all rules
    for (li = rules.listIterator(); li.hasNext();)
    {
      Rule r = (Rule) li.next();
      if (r.ignore)
        li.remove();		/* no execution */
      else
        r.generateSQL(scx, conn, srcQuery, dest);
    }

    int iter;

    // run over rules
    accRows = getRowCount();
    int tRows = accRows;
    for (nnew = 0, iter = 0; iter == 0 || nnew > 0; iter++)
    {
      nnew = 0;
      for (li = rules.listIterator(); li.hasNext();)
      {
        Rule r = (Rule) li.next();
        int adds = r.run();
	conn.commit();			// in case of intermediate viewers

	nnew = nnew + adds;
	tRows = tRows + adds;

        // check for rdfs:ContainerMembershipProperty
        // if rdfs12 is involved, then we inject axioms
        //
        // rdfs:ContainerMembershipProperty rdfs:subClassOf 
        // rdfs:member
        //
        // implies, for any triple with a predicate which is
        // an instance of rdfs:ContainerMembershipProperty,
        // insert the corresponding axioms
        if (adds > 0 && rdfsCMPAxioms && r.has_liN)
        {
	  HashSet triples = new HashSet();	/* destination */
	  addCMPAxioms( triples, r.liN_refs );	/* append axioms to triples */
	  filterAxioms( triples );		/* filter out existing axioms */
	  insertAxioms( triples );		/* insert into destination */
	  r.has_liN = false;
	}

	// if the rule delivers an extra conclusion, unfold
        // (type 2: unfold rule)
        if (adds > 0 && r.type == 2)
        {
	  r.close();
	  li.remove();
	}

	// at least 30% growth, we should compute statistics
	final int Growth_Adjustment_Factor = 3;

	// see whether we need to update the statistics
	if ( tRows - accRows >= accRows/10*Growth_Adjustment_Factor 
	     && tRows - accRows >= 200 )
	{
	  collectStats();
	  accRows = tRows;
	}

      }
    }
  }


  // closeRules()
  // assist with cleanup left over from rule generation
  void closeRules()
    throws SQLException
  {
    if (rules == null) return;

    for (ListIterator li = rules.listIterator(); li.hasNext();)
      ((Rule) li.next()).close();
  }


  // generateSource()
  // prepare sql to get a good query on the source triple store.
  void generateSource( String model )
    throws SQLException, RDFException
  {
    StringBuffer pb = new StringBuffer();

    String qryStr;

    boolean inline = false;

    if (inline)
      pb.append(
"SELECT /*+ INLINE */ start_node_id, p_value_id, "
                       + "canon_end_node_id, canon_end_node_id end_node_id\n"
		     + " from ("
                     );

    GenerateQuery gq = new GenerateQuery();

    qryStr = gq.resolveModels( models, model, "VALID" );

    if (qryStr != null && qryStr.trim().length() > 0)
    {
      pb.append(qryStr);
      pb.append("\nUNION ALL\n" ); }

    pb.append(
          "SELECT start_node_id, p_value_id, canon_end_node_id, "
			+ "canon_end_node_id end_node_id\n" 
		+ "FROM ");
    pb.append(dest);

    if (inline)
      pb.append("\n)");

    srcQuery = pb.toString();
  }

  String makeInList( int len)
  {
    String inList = "?";
    for (int i = 1; i < len; i++)
      inList = inList + ", " + "?";
    return inList;
  }

  String makeInList( int rows, int  ncol )
  {
    String inList = "(?";
    for (int j = 1; j < ncol; j++)
      inList = inList + ", ?";
    inList = inList + ")";

    String listItem = inList;
    for (int i = 1; i < rows; i++)
      inList = inList + ", " + listItem;

    return inList;
  }

 
  // runAxioms()
  // collect the axiom triples, drop those already present
  // and insert the rest into dest
  void runAxioms()
    throws SQLException
  {
    HashSet triples = new HashSet();

    // run rules to create HashSet of inferred axiom triples
    for (ListIterator li = axioms.listIterator() ; li.hasNext(); )
    {
      Rule r = (Rule) li.next();
      IDTriple[] triplesArray = r.getAxiomTriples( URIs, literals );
      for (int i = 0; i < triplesArray.length; i++)
        triples.add( triplesArray[i] );

      // check for rdfs:ContainerMembershipProperty
      // if rdfs12 is involved, then we inject axioms
      //
      // rdfs:ContainerMembershipProperty rdfs:subClassOf 
      // rdfs:member
      //
      // implies, for any triple with a predicate which is
      // an instance of rdfs:ContainerMembershipProperty,
      // insert the corresponding axioms
      if (rdfsCMPAxioms && r.has_liN)
      {
        addCMPAxioms( triples, r.liN_refs );
        r.has_liN = false;
      }
    }

    if (rdfsCMPAxioms)
    {
      // there may already be axioms corresponding to
      // rdfs:ContainerMembershipProperty
      Statement stmt = null;
      ResultSet rs = null;

      try
      {
        stmt = conn.createStatement();
        String qry = GenerateQuery.selectCMP( models );
        rs = stmt.executeQuery( qry );

        while (rs.next())
          addCMPAxioms( triples, rs.getString("VALUE_ID") );
      }
      finally
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
      }
    }

    filterAxioms( triples );
    insertAxioms( triples );
  }

  //  filterAxioms( triples )
  //  filter out axiom triples which are already in the db
  //  don't want to require some PK. Get all triples which match
  //  any of the target triples, and do a comparison to see which
  //  are different. Remove the ones we don't need
  void filterAxioms( HashSet triples )
    throws SQLException
  {
    String qry =
    "SELECT start_node_id s, p_value_id p, canon_end_node_id co\n" +
    "FROM (" + srcQuery + ")\n" +
    "WHERE (start_node_id, p_value_id, canon_end_node_id) IN\n" +
    "(" + makeInList( triples.size(), 3 ) + ")";


    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (triples.isEmpty()) return;

    try
    {
      stmt = conn.prepareStatement(qry);

      int ind = 1;
      for (Iterator it = triples.iterator(); it.hasNext(); )
      {
        IDTriple trip = (IDTriple) it.next();
        stmt.setLong( ind++, trip.s );
        stmt.setLong( ind++, trip.p );
        stmt.setLong( ind++, trip.co );
      }

      IDTriple trip = new IDTriple();
      for (rs = stmt.executeQuery(); rs.next(); )
      {
        trip.s = rs.getLong("S");
        trip.p = rs.getLong("P");
        trip.co = rs.getLong("CO");
	triples.remove(trip);
      }
    }
    finally
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
  }


  //  insertAxioms( triples )
  //  insert the distilled list of axioms into the destination
  void insertAxioms( HashSet triples )
    throws SQLException
  {
    PreparedStatement stmt = null;

    if (triples.isEmpty()) return;
    try
    {
      stmt = conn.prepareStatement(
		"INSERT INTO " + dest + 
		"(start_node_id, p_value_id, canon_end_node_id)" +
			" VALUES(?, ?, ?)" );

      for (Iterator it = triples.iterator(); it.hasNext();)
      {
        IDTriple trip = (IDTriple) it.next();
	stmt.setLong(1, trip.s );
	stmt.setLong(2, trip.p );
	stmt.setLong(3, trip.co );
	stmt.executeUpdate();
      }
    }
    finally
    {
      if (stmt != null) stmt.close();
    }
  }

  void createTransientTable()
    throws SQLException
  {
  }


  // addCMPAxioms()
  // for a predicate which is an instance of
  // rdfs:ContainerMembershipProperty, insert
  // the requisite rows for that predicate
  public void addCMPAxioms( HashSet triples,  String valueID )
    throws SQLException
  {
    String propClsURI, resourceURI;
    IDTriple trip1 = null, trip2 = null, trip3 = null; // rdf:type, rdfs:domain, rdfs:range
    
    trip1 = new IDTriple();
    trip2 = new IDTriple();
    trip3 = new IDTriple();
    trip1.set( 0, valueID );
    trip2.set( 0, valueID );
    trip3.set( 0, valueID );

    
    trip1.set( 1, URIs.getOrCreate( conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" ));
    propClsURI = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty" );
    trip1.set( 2, propClsURI );
    trip1.set( 3, propClsURI );	// canon equivalent
    
    trip2.set( 1, URIs.getOrCreate( conn, "http://www.w3.org/2000/01/rdf-schema#domain" ));
    trip3.set( 1, URIs.getOrCreate( conn, "http://www.w3.org/2000/01/rdf-schema#range" ));
    
    resourceURI = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#Resource" );
    trip2.set( 2, resourceURI );
    trip2.set( 3, resourceURI );	// canon equivalent
    
    trip3.set( 2, resourceURI );
    trip3.set( 3, resourceURI );	// canon equivalent

    triples.add( trip1 );
    triples.add( trip2 );
    triples.add( trip3 );
  }
    
  public void addCMPAxioms( HashSet triples, Vector valueIDs )
    throws SQLException
  {
    for (Iterator it = valueIDs.iterator(); it.hasNext();)
    {
      String valueID = (String) it.next();
      addCMPAxioms( triples, valueID );
    }
  }

  // toString()
  // print what the rules look like
  public String toString()
  {
    String val = URIs.toString();
    {
      val = val + "Axioms:" + "\n";
      for (ListIterator li = axioms.listIterator(); li.hasNext();)
      {
        Rule r = (Rule) li.next();
        val = val + r.toString() + "\n";
      }

      val = val + "Rules:" + "\n";
      for (ListIterator li = rules.listIterator(); li.hasNext();)
      {
        Rule r = (Rule) li.next();
        val = val + r.toString() + "\n";
      }
    }

    return val;
  }

}/* InferenceEngine */
