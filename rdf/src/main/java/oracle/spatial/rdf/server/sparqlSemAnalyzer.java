package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Analyzes and transforms a parsed sparql syntax tree.
 * In the current implementation it only deals with VPD policies.
*
*/
public class sparqlSemAnalyzer {
    public static final boolean TRACE = false;
    String policyRid = null;
    String contextName = null;
    int defEnb = 1;
    URIset uriSet = null;
    LiteralSet litSet = null;
    Hashtable<String, sparqlIdent> qryIdents;
    Hashtable<String, sparqlPredicate> qryPreds;
    ArrayList<SimpleNode> groupGraphNodes;
    Connection conn;



    static final int INSTR_CODE_TRIPLEP = 1; // identifier of this instruction type
    static final int INSTR_CODE_OBJVAR = 16;
    static final int INSTR_CODE_OBJFNC = 32;
    static final int INSTR_CODE_PRDVAR = 64;
    static final int INSTR_CODE_PRDFNC = 128;
    static final int INSTR_CODE_SUBVAR = 256;
    static final int INSTR_CODE_SUBFNC = 512;

    /**
     * One row per distinct policy rowid tied to the named models with operation bit 1 set. A model
     * without such a policy yields a null rowid, and "nulls last" puts any real policy first.
     * Column 3 counts this session's context attributes set to '1', other than RDFVPD$ ones.
     * Column 4 is the RDFVPD$FULLACCESS value. Both are 0 when the policy has no context.
     */
    static final String pq_stmt = new String
      (" select vpd_polrid, context_name, "+
       "decode(context_name, null, 0, (select count(*) from session_context "+
       "where namespace = context_name and  "+
       "not(attribute like 'RDFVPD$%') and value = '1')) anygrp, "+
       "decode(context_name, null, 0, sys_context(context_name, 'RDFVPD$FULLACCESS')) fullacc "+
       " from (select distinct vm.vpd_polrid from (select model_id "+
       "from mdsys.rdf_model_internal$ rmi, "+
       "table(cast(:1 as sys.ODCIVarchar2List)) ill where rmi.model_name = ill.column_value) mls "+
       "left outer join   mdsys.rdfvpd_models$ vm on mls.model_id = vm.model_id "+
       "and bitand(vm.operation,1) > 0) apl  "+
       "left outer join mdsys.rdfvpd_policies$ vp on vp.rowid = apl.vpd_polrid "+
       "order by 1 nulls last ");


    /**
     * Constructor.
     * @param models      the model set
     * @param checkPolicy whether to check for VPD policies
     * @param conn        database connection to use for database queries
     * @param uriSet      URI lookup cache to translate URI references
     * @param litSet      Literal lookup cach to translate RDF literals
     * @exception RDFException on any error
     */
    public sparqlSemAnalyzer(String[] models, boolean checkPolicy, Connection conn,
                             URIset uriSet, LiteralSet litSet)
      throws RDFException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        this.conn = conn;

        qryIdents = new Hashtable<String, sparqlIdent>();
        qryPreds  = new Hashtable<String, sparqlPredicate>();
        groupGraphNodes = new ArrayList<SimpleNode>();
        this.uriSet = uriSet;
        this.litSet = litSet;

        // Without checkPolicy, policyRid stays null and applyVPDPolicy returns at once.
        if (checkPolicy)
        {
            try{
                pstmt = conn.prepareStatement(pq_stmt);

                // bind model name set
                pstmt.setArray(1, makeSQLArray(models, "SYS.ODCIVARCHAR2LIST"));
                rs = pstmt.executeQuery();
                // No row comes back only when none of the names matches a model, and then no
                // policy is applied.
                if (!rs.next())
                {
                    policyRid = null;
                    contextName = null;
                }
                else
                {
                    // we have a VPD policy for this model set
                    policyRid = rs.getString(1);
                    contextName = rs.getString(2);
                    // defEnb is 0 when the session set at least one group attribute to '1', so
                    // only those groups and ungrouped constraints apply. Otherwise it is 1 and
                    // every group applies.
                    if (contextName != null)
                    {
                        int any = rs.getInt(3);
                        if (any > 0)
                            // have distinct context flags -> disable by default
                            defEnb = 0;
                        else
                            defEnb = 1;
                    }
                    else
                        // no per-user context provided -> enable any contraints
                        defEnb = 1;

                    String fa = rs.getString(4);
                    if (fa != null && fa.equals("1"))
                    {
                        // session has full access to the data
                        policyRid = null;
                        contextName = null;
                        // check if there was more than one row
                        while (rs.next())
                        {
                            fa = rs.getString(4);
                            if (rs.getString(1) != null)
                                // has grants but session is full access
                                // they must all be for the same policy
                                if (fa == null || !fa.equals("1"))
                                    throw new RDFException("model set may only use a single VPD policy");
                        }
                    }
                    else
                    {
                        // Any second row fails, whether it names another policy or is the null row
                        // of a model without one.
                        if (rs.next())
                            // more than one row
                            throw new RDFException("model set may only use a single VPD policy");
                    }
                }
                rs.close();
                pstmt.close();
            } catch (SQLException e) {
                try {
                    if (pstmt != null) pstmt.close();                    
                    if (rs != null) rs.close();
                } catch (SQLException e1) { }
                throw new RDFException("error fetching VPD policy: "+e.getMessage());
            } finally {
                try {
                    if (rs != null) rs.close();
                    if (pstmt != null) pstmt.close();
                } catch (SQLException e1) { }
            }
        }
    }

  public void
  validateForVPD() throws RDFException
  {
    // Flags accumulate over every occurrence of an identifier, so a single use of a variable in
    // predicate position is enough to fail.
    for (String identifier : qryIdents.keySet())
      {
        sparqlIdent ident = qryIdents.get(identifier);
        if (ident.hasFlags(sparqlIdent.IDENT_IN_PRED_POS | sparqlIdent.IDENT_TYPE_VAR))
          {
            throw new RDFException("invalid use of variable in predicate position with VPD");
          }
      }
  }///END VALIDATEFOR VPD///

  /**
   * Follows fourth children that are triples blocks down to the last one, which has exactly three
   * children. A null node or any other shape throws, so callers must pass a triples block.
   */
  private SimpleNode getTailTriplesBlock(SimpleNode gppNode) throws RDFException {
      /* discover the "tail" end of the triples block */
      SimpleNode triplesBlock = gppNode;
      for(;;)
      {
          if (triplesBlock == null)
          {
              // broken tree
              throw new RDFException("[Internal Error] could not find tail end of the triples block 2 ");
          }
          if (triplesBlock.jjtGetNumChildren() == 3)
              break;
          // a fourth child that is a triples block is the next one
          if (triplesBlock.jjtGetNumChildren() == 4
              &&  ((SimpleNode)triplesBlock.jjtGetChild(3)).id == sparqlParseTreeConstants.JJTTRIPLESBLOCK)
          {
              triplesBlock = (SimpleNode)triplesBlock.jjtGetChild(3);
              continue;
          }
          // broken tree
          throw new RDFException("[Internal Error] could not find tail end of the triples block ");
      }
      return triplesBlock;
    
  }

  public void
    applyVPDPolicy(SimpleNode root) throws RDFException {

    // nothing to do if no VPD policy
    if (policyRid == null)
      return;

    // collect must run first, because it fills groupGraphNodes and the identifier and predicate
    // tables walked below and loads their constraints. glbVarIdx is reset after that and before
    // any getConstraintNode call.
    collectMetadata(root);

    // the applicable constraints have been collected from the database,
    // so now apply them
    sparqlIdent.glbVarIdx = 1;  

    // traverse all identifiers attached to
    // this pattern and if there are VPD's attached then add them to the
    // composite VPD constraint. There is a composite constraint for
    // each group graph pattern.


    // attach the VPD for "this" group
    for (int currGroup = 0; currGroup < groupGraphNodes.size(); currGroup++)
      {
        SimpleNode vpdNode = null;
        SimpleNode tripleBlock = null;
        sparqlIdent ident = null;

        // The first non-null constraint of the group becomes the head. Each later one, from
        // identifiers and then predicates, is hung at the tail of the head's chain of triples
        // blocks, so each group ends with a single chain. Hashtable iteration order decides the
        // order within the chain.
        for (Iterator i = qryIdents.values().iterator(); i.hasNext(); )
          {
            ident = (sparqlIdent)i.next();
            SimpleNode rightWing = ident.getConstraintNode(currGroup);
            if (vpdNode == null)
              {
                vpdNode = rightWing;
                continue;
              }
            if (rightWing != null)
              {
                tripleBlock = getTailTriplesBlock(vpdNode);
                rightWing.jjtSetParent(tripleBlock);
                tripleBlock.jjtAddChild(rightWing, tripleBlock.jjtGetNumChildren());
              }
          }
        sparqlPredicate pred = null;
        for (Iterator i = qryPreds.values().iterator(); i.hasNext(); )
          {
            pred = (sparqlPredicate)i.next();
            SimpleNode rightWing = pred.getConstraintNode(currGroup);
            if (vpdNode == null)
              {
                vpdNode = rightWing;
                continue;
              }
            if (rightWing != null)
              {
                tripleBlock = getTailTriplesBlock(vpdNode);
                rightWing.jjtSetParent(tripleBlock);
                tripleBlock.jjtAddChild(rightWing, tripleBlock.jjtGetNumChildren());
              }
          }
        if (vpdNode != null)
          {
            // append the VPD to this query
            SimpleNode ggp = groupGraphNodes.get(currGroup);
            SimpleNode triplesBlock = null;
            if (ggp.id != sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN)
              {
                throw new RDFException("[Internal Error] applyVPDConstract : JJTGROUPGRAPHPATTERN not found");
              }
            if (ggp.jjtGetNumChildren() == 0)
              {
                throw new RDFException("[Internal Error] applyVPDConstract : GGP has no children");
              }
            // The chain is appended at the tail of the group's first child, which must be a
            // triples block. Any other first child is treated as an internal error.
            triplesBlock = (SimpleNode)ggp.jjtGetChild(0);
            if (triplesBlock.id != sparqlParseTreeConstants.JJTTRIPLESBLOCK)
              {
                throw new RDFException("[Internal Error] applyVPDConstract : No triples block in GGP");
              }
            
            /* discover the "tail" end of the triples block */
            triplesBlock = getTailTriplesBlock(triplesBlock);


            // append the VPD at the tail of the triples block
            vpdNode.jjtSetParent(triplesBlock);
            triplesBlock.jjtAddChild(vpdNode, triplesBlock.jjtGetNumChildren());
          }
      }
  }///END APPLYVPDPOLICY///

  private void
  applyVPDConstraint(sparqlVPDConstraint vpdc)
    throws RDFException {
    sparqlIdent ident = null;
    // Class constraints go to every identifier and all others to every predicate. A null
    // constraintType throws a NullPointerException.
    if (vpdc.constraintType.equals("C"))
      {
        // class constraint means it could be a subject, object or join in a predicate
        for (Iterator i = qryIdents.values().iterator(); i.hasNext(); )
          {
            ident = (sparqlIdent)i.next();
            ident.setVPDConstraint(vpdc);
          }
      }
    else
      {
        // predicate constraints are predicates
        sparqlPredicate pred = null;
        for (Iterator i = qryPreds.values().iterator(); i.hasNext(); )
          {
            pred = (sparqlPredicate)i.next();
            pred.setVPDConstraint(vpdc);
          }
      }
  }///END APPLYVPDCONSTRAINT///

  /**
   * Takes an array and makes a SQL ``ARRAY``
   *
   * @param elements      the elements
   * @param typeName      the SQL array type name
   * @exception SQLException on any error
   */
  protected ARRAY
    makeSQLArray(ArrayList<String> elements, String typeName)
    throws SQLException
  {
    // Copies the list into a String[]; callers skip the query for an empty list.
    String[] ael = new String[elements.size()];
    ael = elements.toArray(ael);
    ArrayDescriptor desc = ArrayDescriptor.createDescriptor(typeName, conn);
    return new ARRAY(desc, conn, ael);
  }///END MAKESQLARRAY///

  /**
   * Takes an array and makes a SQL ``ARRAY``
   *
   * @param elements      the elements
   * @param typeName      the SQL array type name
   * @exception SQLException on any error
   */
  protected ARRAY
    makeSQLArray(String[] elements, String typeName)
    throws SQLException
  {
    // The caller's array is passed on as is.
    String[] ael = elements;
    ArrayDescriptor desc = ArrayDescriptor.createDescriptor(typeName, conn);
    return new ARRAY(desc, conn, ael);
  }///END MAKESQLARRAY///

  /**
   * this method first collects all the identifiers that have been
   * encountered in the tree and then asks the database to return the
   * predicate metadata and the VPD constraints that apply to them
   * @param  root  The parse tree for the input query
   * @exception RDFException on any error
   */
  private void
    collectMetadata(SimpleNode root)
    throws RDFException
  {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    sparqlVPDConstraint vpdc = null;

    // cTypeIdentifierList first holds the predicate ids for the metadata query.
    // pTypeIdentifierList gathers class ids from rdf:type triples and from predicate domains and
    // ranges. They are merged before the constraint query, so constraints are fetched for both.
    ArrayList cTypeIdentifierList, pTypeIdentifierList;

    cTypeIdentifierList = new ArrayList();
    pTypeIdentifierList = new ArrayList();
    // recursively traverse the parse tree and collect the unique identifiers
    // into the identifier and predicate hashtables
    collect(root, 0, 0);

    try {
      pstmt = conn.prepareStatement(
                                    "select predicate, hasdomain, hasrange from mdsys.rdfvpd_predicate_mdata$ pm, "+
                                    "  table(cast(:1 as sys.odcivarchar2list)) pl where policy_rid = :2 and "+
                                    " pm.predicate = pl.column_value");

      // set the predicate constraints
      for (Iterator i = qryPreds.keySet().iterator(); i.hasNext(); )
        {
          String pred = (String)i.next();
          // the predicate must be a URI
          if (!qryIdents.get(pred).hasFlags(sparqlIdent.IDENT_TYPE_URI))
            throw new RDFException("invalid use of variable in predicate position with VPD");

          // check if the predicate is rdf:type
          if (pred.equals("834132227519661324"))
            {
              // predicate is rdf type
              qryPreds.get(pred).setRDFTypeForSubject(pTypeIdentifierList);
            }

          // collect the predicate for the metadata lookup
          if (!cTypeIdentifierList.contains(pred))
            cTypeIdentifierList.add(pred);
        }

      // get the domain and range types of the predicates
      if (cTypeIdentifierList.size() > 0)
        {
          // Only predicate ids are bound, so every returned predicate is a key of qryPreds.
          pstmt.setArray(1, makeSQLArray(cTypeIdentifierList, "SYS.ODCIVARCHAR2LIST"));
          pstmt.setString(2, this.policyRid);
          rs = pstmt.executeQuery();
          while (rs.next()) {
            sparqlPredicate pred = qryPreds.get(new String(rs.getString(1)));
            String domain = rs.getString(2);
            if (domain != null && !pTypeIdentifierList.contains(domain))
              pTypeIdentifierList.add(domain);
            pred.setDomainType(domain);

            // now add the range constraint
            String range = rs.getString(3);
            if (range != null && !pTypeIdentifierList.contains(range))
              pTypeIdentifierList.add(range);
            pred.setRangeType(range);

            // This is called only after both domain and range are set on the predicate.
            pred.collectVariableTypes();
          }
          rs.close();                    
          pstmt.close();
        }
          

      // now put the RDF types for the predicates from above with the rest of individual identifiers
      cTypeIdentifierList.addAll(pTypeIdentifierList);

      // get the constraints for the predicates and the domain
      if (cTypeIdentifierList.size() > 0)
        {
          // With a context, a constraint is kept if it has no group or its group attribute in the
          // context equals 1. An unset attribute falls back to defEnb, which is written into the
          // SQL text. With defEnb 0 an unset group is dropped, and with defEnb 1 it is kept.
          if (contextName == null)
            {
              // no per-level vpd constraints
              pstmt = conn.prepareStatement(
                                            "select resource_id, constraint_name, constr_type, instr_set "+
                                            " from mdsys.rdfvpd_policy_compl_constr$ pcc,  "+
                                            "table(cast(:1 as sys.odcivarchar2list)) pl where policy_rid = :2" +
                                            "   and pcc.resource_id = pl.column_value ");
              pstmt.setArray(1, makeSQLArray(cTypeIdentifierList, "SYS.ODCIVARCHAR2LIST"));
              pstmt.setString(2, this.policyRid);
            }
          else
            {
              // bind vpd constraints
              pstmt = conn.prepareStatement(
                                            "select resource_id, constraint_name, constr_type, instr_set "+
                                            " from mdsys.rdfvpd_policy_compl_constr$ pcc,  "+
                                            "table(cast(:1 as sys.odcivarchar2list)) pl where policy_rid = :2" +
                                            "   and pcc.resource_id = pl.column_value and (constr_group is null "+
                                            " or nvl(sys_context(:3,constr_group),"+this.defEnb+") = 1)");
              pstmt.setArray(1, makeSQLArray(cTypeIdentifierList, "SYS.ODCIVARCHAR2LIST"));
              pstmt.setString(2, this.policyRid);
              pstmt.setString(3, this.contextName);
            }
            
          rs = pstmt.executeQuery();
          while (rs.next()) {
            // The constructor takes the type before the name, the reverse of the column order.
            vpdc = new sparqlVPDConstraint(rs.getString(1), //resource_id
                                           rs.getString(3), //constr_type
                                           rs.getString(2), //constraint_name
                                           rs.getArray(4)); //instr_set
            applyVPDConstraint(vpdc);
          }
          rs.close();                    
          pstmt.close();
        }
    }
    catch (SQLException e) {
      try {
        if (pstmt != null)
          pstmt.close();
        if (rs != null) rs.close();
      } catch (SQLException e2) {}
      throw new RDFException("error collecting metadata: "+e.getMessage());
    }
    finally {
      try {
        if (rs != null) rs.close();
        if (pstmt != null) pstmt.close();
      } catch (SQLException e2) {}
    }
    // validate this is a VPD query
    validateForVPD();                                                                                                    
  }///END COLLECTMETADATA///

  /**
   * uses a recursive mechanism to traverse the sparql syntax structure and
   * extract relational constraints
   */
  private void
    collect (SimpleNode curr, int currGroup, int level)
  {
    if (curr.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN)
      {
        groupGraphNodes.add(curr);
        // The group index is the position in groupGraphNodes. Descendants of a nested group get
        // its index, and applyVPDPolicy looks constraints up by the same index.
        currGroup = groupGraphNodes.size() - 1;
      }
    if (curr.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK) {
      sparqlIdent[] lookupAtoms = new sparqlIdent[3];

      // populate the atom list
      int numChildren = curr.jjtGetNumChildren();
      assert numChildren >= 3 : new RDFRuntimeException("RDFVPD: Violated minimum atoms in a triple");
      for (int i = 0; i < 3; i++)
        {
          ASTTripleAtom t = null;
          t= (ASTTripleAtom) curr.jjtGetChild(i);
          // instrCode is the position code plus a kind code: variable 1, URI 2, literal 4,
          // function 8. A variable predicate gives 32 + 1 = 33, the combination validateForVPD
          // rejects, and a URI predicate gives 34. These codes are separate from the INSTR_CODE_*
          // values used by processVPDConstraint.
          int instrCode = 0;
          String identifier = null;
          int instrType = 
            i == 0 ? sparqlIdent.IDENT_IN_SUB_POS :
            i == 1 ? sparqlIdent.IDENT_IN_PRED_POS :
            sparqlIdent.IDENT_IN_OBJ_POS;

          lookupAtoms[i] = null;

          // generate the binding string used in the database
          if (t.type == 0)
            {
              // this is a variable identifier
              instrCode = instrType + sparqlIdent.IDENT_TYPE_VAR;
              identifier = t.name;
            }
          else if (t.type == 1)
            {
              // URI
              instrCode = instrType + sparqlIdent.IDENT_TYPE_URI;
              // An untranslatable URI stops the atom loop. Atoms after it are not recorded,
              // earlier ones stay in qryIdents, and the triple gets no predicate entry.
              identifier = uriSet.get(t.name);
              if (identifier == null)
                {
                  // unknown URI - the triple is not constrained
                  lookupAtoms[1] = null;
                  break;
                }
            }
          else if (t.type == 7)
            {
              // function
              instrCode = instrType + sparqlIdent.IDENT_TYPE_FNC;
              identifier = t.name;
            }
          else 
            {
              // should be a literal
              instrCode = instrType + sparqlIdent.IDENT_TYPE_LIT;
              identifier = litSet.get(t);
            }
          
          // we want to keep an aggregate of the instructions for each object
          // if we have already created one then just add the instruction
          // code, otherwise create a new one
          if (!qryIdents.containsKey(identifier))
            {
              lookupAtoms[i] = new sparqlIdent(identifier, instrCode);
              qryIdents.put(identifier, lookupAtoms[i]);
            }
          else
            {
              lookupAtoms[i] = qryIdents.get(identifier);
              lookupAtoms[i].setFlag(instrCode);
            }
        }
      if (lookupAtoms[1] != null)
        {
          // part of predicate
          sparqlPredicate sp =
            qryPreds.get(lookupAtoms[1].getIdentifier()); //predicate
          if (sp == null)
            {
              // first time we have seen this - create an object
              // for the intersections
              sparqlPredicate np =
                new sparqlPredicate(lookupAtoms[1].getIdentifier());
              // add this triple pair to the predicate entry
              np.addSubjectObjects(lookupAtoms[0],
                                   lookupAtoms[2], currGroup);
              qryPreds.put(lookupAtoms[1].getIdentifier(), np);
            }
          else
            {
              sp.addSubjectObjects(lookupAtoms[0],
                                   lookupAtoms[2], currGroup);
            }
        }
      // Children from index 3 on lie outside this triple, such as the next triples block, and stay
      // in the same group.
      for (int i = 3; i < curr.jjtGetNumChildren(); i++)
        collect((SimpleNode)curr.jjtGetChild(i), currGroup, level+1);
    }
    else
      for (int i = 0; i < curr.jjtGetNumChildren(); i++)
        collect((SimpleNode)curr.jjtGetChild(i), currGroup, level+1);
  }
  /**
   * Formats the semantic tree as an XML document - this method prints the translation
   * instructions needed to run the process on the input query
   */
  public String
    toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<rdfquery> \n");
    buf.append("  <predicates> \n");
    
    for (Iterator i = qryPreds.keySet().iterator(); i.hasNext(); )
      {
        String rew = (String)i.next();
        sparqlPredicate pred = qryPreds.get(rew);
        if (!qryIdents.get(rew).hasFlags
            (sparqlIdent.IDENT_TYPE_URI)) {
          buf.append("    <predicate type=\"VAR\" ident=\""+rew+"\"> \n");
          buf.append("      <identifiers>\n");
          pred.append2StringBuffer(buf, "        ");
          buf.append("      </identifiers>\n");
          buf.append("    </predicate>\n");
        }
        else
          {
            buf.append("    <predicate type=\"URI\" ident=\""+rew+"\"> \n");
            if (pred.getDomainType() != null)
              buf.append("      <domain class=\""+pred.getDomainType()+"\"/> \n");
            if (pred.getRangeType() != null)
              buf.append("      <range class=\""+pred.getRangeType()+"\"/> \n");
            buf.append("      <identifiers> \n");
            pred.append2StringBuffer(buf, "        ");
            buf.append("      </identifiers> \n");
            buf.append("    </predicate> \n");
          }        
      }
    buf.append("  </predicates>\n");
    buf.append("  <identifiers>\n");
    for (Iterator i = qryIdents.keySet().iterator(); i.hasNext(); )
      {
        String rew = (String)i.next();
        sparqlIdent ri = qryIdents.get(rew);
        ri.append2StringBuffer(buf, "    ");
      }
    buf.append("  </identifiers>\n");
    buf.append("</rdfquery>");
    return buf.toString();
  }///END TOSTRING///

  static public String
    toString(SimpleNode curr, String prefix)
  {
    StringBuffer o = new StringBuffer();
    String kind = "";
    boolean defChildren = true;

    switch(curr.id)
      {
      case sparqlParseTreeConstants.JJTINPUT :
        o.append(prefix+"<SimpleNode type=\"JJTINPUT\">\n");break;
      case sparqlParseTreeConstants.JJTVOID :
        o.append(prefix+"<SimpleNode type=\"JJTVOID\">\n");break;
      case sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN :
        o.append(prefix+"<SimpleNode type=\"JJTGROUPGRAPHPATTERN\">\n");break;
      case sparqlParseTreeConstants.JJTTRIPLESBLOCK :
        o.append(prefix+"<SimpleNode type=\"JJTTRIPLESBLOCK\">\n");break;
      case sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES :
        o.append(prefix+"<SimpleNode type=\"JJTGRAPHPATTERNNOTTRIPLES\">\n");break;
      case sparqlParseTreeConstants.JJTOPTIONALGRAPHPATTERN :
        o.append(prefix+"<SimpleNode type=\"JJTOPTIONALGRAPHPATTERN\">\n");break;
      case sparqlParseTreeConstants.JJTTRIPLEATOM :
        if (((ASTTripleAtom)curr).type == 0)
          kind = "VAR";
        else if (((ASTTripleAtom)curr).type == 1)
          kind = "URI";
        else kind = "LIT/FNC";
        defChildren = false;
        o.append(prefix+"<SimpleNode type=\"JJTTRIPLEATOM\" name=\""+
                 ((ASTTripleAtom)curr).name+"\" kind=\""+kind+"\"/>\n");
        break;
      case sparqlParseTreeConstants.JJTTRIPLEPATTERN :
        o.append(prefix+"<SimpleNode type=\"JJTTRIPLEPATTERN\">\n");break;
      default :
        o.append(prefix+"<SimpleNode type=\"JJT"+sparqlParseTreeConstants.jjtNodeName[curr.id].toUpperCase()+"\">\n");
      }
    if (defChildren)
      {
        for (int i = 0; i < curr.jjtGetNumChildren(); i++)
          o.append(toString((SimpleNode)curr.jjtGetChild(i), prefix+"   "));
        o.append(prefix+"</SimpleNode>\n");
      }
    return o.toString();
  } 
  public static void
  processVPDConstraint(Set fv, ASTInput match, ASTInput apply,
                       URIset uriSet, LiteralSet litSet,
                       ArrayList<String> argEncoding) throws RDFException
  {
    SimpleNode MATCH, APPLY;
    Hashtable varPositions = new Hashtable();
    int i = 0;
    Object[] vars = fv.toArray();
    
    // must be something like { ?C rdf:type <class> } or { ?s <prop> ?o}

    // try to process the match instructions
    MATCH = match;
    // The match pattern must be exactly input, one group and one triples block of three atoms. A
    // second triple or a nested group is rejected.
    if (MATCH.id != sparqlParseTreeConstants.JJTINPUT ||
        MATCH.jjtGetNumChildren() != 1)
      throw new RDFException("unsupported VPD match pattern - I");
    MATCH = (SimpleNode)MATCH.jjtGetChild(0);
    
    if (MATCH.id != sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN ||
        MATCH.jjtGetNumChildren() != 1)
      throw new RDFException("unsupported VPD match pattern - G");
    MATCH = (SimpleNode)MATCH.jjtGetChild(0);
    
    if (MATCH.id != sparqlParseTreeConstants.JJTTRIPLESBLOCK ||
        MATCH.jjtGetNumChildren() != 3)
      throw new RDFException("unsupported VPD match pattern - T");

    // process the match pattern
    ASTTripleAtom firstBlock = (ASTTripleAtom)MATCH.jjtGetChild(0); // subject
    ASTTripleAtom secondBlock = (ASTTripleAtom)MATCH.jjtGetChild(1); // predicate
    ASTTripleAtom thirdBlock = (ASTTripleAtom)MATCH.jjtGetChild(2); // object

    if (firstBlock.type != 0)
      throw new RDFException("missing variable in the subject postion of match pattern");
    // mark the position of the first identifier
    varPositions.put(firstBlock.name, ":"+(0+1));
    
    int mt = 0;
    if (secondBlock.type != 1)
      throw new RDFException("invalid use of variable in the match pattern's predicate position");
    
    // check against rdf:type (which must be first arg, const second)
    if (thirdBlock.type == 1)
      {
        // An rdf:type match needs the predicate written as the full URI.
        if (!secondBlock.name.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))
          throw new RDFException("invalid predicate type in the match pattern");
        // record subject/predicate match
        mt = 1;
        // The encoding begins with the match kind and a translated id: "C" with the class id for
        // an rdf:type match, "P" with the predicate id otherwise. The variable count follows.
        argEncoding.add("C");
        argEncoding.add(uriSet.get(thirdBlock.name));
      }
    else if (thirdBlock.type != 0)
      throw new RDFException("invalid object in match pattern - O");
    else
      {
        // subject/predicate/object match (must be variable)
        mt = 2;
        varPositions.put(thirdBlock.name, ":"+(1+1));
        argEncoding.add("P");
        // predicate must be URI, not variable
        argEncoding.add(uriSet.get(secondBlock.name));
      }

    // add the set of variables
    argEncoding.add(""+vars.length);
    for (int p = 0; p < vars.length; p++)
      {
        // Free variables take positions :3 onward, in fv.toArray() order. For a P match { ?s <p>
        // ?o } with free variables ?a and ?b, the map is ?s=:1, ?o=:2, ?a=:3, ?b=:4, while a C
        // match leaves :2 unused. A free variable named like a match variable overwrites its
        // position.
        varPositions.put((String)vars[p], ":"+(2+p+1));
      }

    // try to process the apply instructions
    APPLY = apply;
    if (APPLY.id != sparqlParseTreeConstants.JJTINPUT ||
        APPLY.jjtGetNumChildren() != 1)
      throw new RDFException("unsupported VPD apply pattern - I");
    APPLY = (SimpleNode)APPLY.jjtGetChild(0);
    
    if (APPLY.id != sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN ||
        APPLY.jjtGetNumChildren() != 1)
      throw new RDFException("unsupported VPD apply pattern - G");
    APPLY = (SimpleNode)APPLY.jjtGetChild(0);
    
    if (APPLY.id != sparqlParseTreeConstants.JJTTRIPLESBLOCK)
      throw new RDFException("unsupported VPD apply pattern - T");

    // traverse from node to node pulling bindings from the map and then
    // unparsing the nodes into strings
    // multiple triple entries may be present in a triples block
    //  add instruction code data to first arg of each triple
    while(APPLY != null && APPLY.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK)
      {
        // Each apply triple is encoded as a code followed by three arguments. The code starts at
        // 1. It adds 256, 64 or 16 for a variable and 512, 128 or 32 for a function in subject,
        // predicate or object position; URIs and literals add nothing. For { ?s <p> ?o } the code
        // is 1 + 256 + 16 = 273.
        int instrCode = INSTR_CODE_TRIPLEP;
        // mark the instruction code as well as the arguments
        int instrPos = argEncoding.size();
        assert APPLY.jjtGetNumChildren() >= 3 : new RDFRuntimeException("apply pattern violated minimum atoms in a triple");
        // This reserves the slot so the arguments follow it; the final code is written back once
        // all three atoms are seen.
        argEncoding.add(""+instrCode); // placeholder

        for (i = 0; i < 3; i++)
          {
            ASTTripleAtom t = null;
            t = (ASTTripleAtom)APPLY.jjtGetChild(i);
            if (t.type == 0)
              {
                // this is a variable identifier
                instrCode += i == 0 ?
                  INSTR_CODE_SUBVAR :
                  i == 1 ?
                  INSTR_CODE_PRDVAR :
                  INSTR_CODE_OBJVAR ;
                // variables are bound by their position
                argEncoding.add(((String)varPositions.get(t.name)));
              }
            else if (t.type == 7)
              {
                // function id
                instrCode += i == 0 ?
                  INSTR_CODE_SUBFNC :
                  i == 1 ?
                  INSTR_CODE_PRDFNC :
                  INSTR_CODE_OBJFNC ;
                argEncoding.add(t.name);
              }
            else if (t.type == 1)
              {
                argEncoding.add(uriSet.get(t.name));
              }
            else 
              {
                argEncoding.add(litSet.get(t));
              }
          }
        // correct instruction code in apply to better reflect resolution path
        argEncoding.set(instrPos, ""+instrCode);

        // check for an infinite/nested
        i = APPLY.jjtGetNumChildren();
        // A fourth child continues the chain, and more than four children are rejected.
        if (i > 4)
          throw new RDFException("unsupported VPD apply pattern - NBGP");
        // a fourth child is the next triples block
        if (i == 4)
          {
            APPLY = (SimpleNode)APPLY.jjtGetChild(3);
          }
        else
          APPLY = null;
      }
    // APPLY is non-null here only when a fourth child was not a triples block.
    if (APPLY != null)
      throw new RDFException("unsupported VPD apply pattern - TPB"+APPLY.id);
    return;
  }///END PROCESSCONSTRAINT///

  // pretty print a parsed query
  public static String
    unparseSparql(SimpleNode root)
  {
    StringBuffer sb = new StringBuffer(" { ");

    // These shape checks run only when assertions are enabled.
    assert root.id == sparqlParseTreeConstants.JJTINPUT &&
      root.jjtGetNumChildren() == 1;

    ASTTripleAtom t = null;

    root = (SimpleNode)root.jjtGetChild(0);
    assert root.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN &&
      root.jjtGetNumChildren() == 1;

    root = (SimpleNode)root.jjtGetChild(0);
    assert root.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK &&
      root.jjtGetNumChildren() >= 3;

    // parse triples
    while(root != null && root.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK)
      {
        // multiple triple entries may be present in a triples block
        for (int i = 0; i < 3; i++)
          {
            t = null;
            t = (ASTTripleAtom)root.jjtGetChild(i);
            // Type 7 and any type not listed append only the separating space.
            switch (t.type)
              {
              case 0:
                sb.append("?" + t.name);
                break;
              case 1:
                sb.append("<" + t.name + ">");
                break;
              case 2:
                sb.append(t.name);
                break;
              case 3:
                sb.append("\"" + t.name + "\"");
                break;
              case 4:
                sb.append("\"" + t.name + "\"@" + t.litLang);
                break;
              case 5:
              case 6:
                sb.append("\"" + t.name + "\"^^<" + t.litType + ">");
                break;
              }
            sb.append(" ");
          }
        assert root.jjtGetNumChildren() <= 4;
        if (root.jjtGetNumChildren() == 4)
          {
            root = (SimpleNode)root.jjtGetChild(3);
            sb.append(" . ");
          }
        else root = null;
      }
    sb.append("} ");
    return sb.toString();
  }///END UNPARSESPARQL///
}///END CLASS SPARQLSEMANALYZER///
