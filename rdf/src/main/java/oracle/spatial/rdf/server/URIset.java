/*
 * Maps RDF URI and blank-node names to value IDs stored in the database, with null marking a name
 * not yet resolved. Names are added with put during parsing; resolve or resolve2 then fill IDs in
 * one batched query, createUnresolved creates the remaining ones, and updateToCanonicalIDs can
 * swap IDs for clique IDs. Blank-node names start with "_:" and are skipped by the prefix split in
 * resolve and by the canonical lookup.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class URIset
{
  /**
   * Keys are names, values are ID strings or null.
   */
  protected HashMap set;

  public URIset()
  { set=new HashMap();
  }

  public void clear()
  { set.clear();
  }

  /**
   * Putting a name that is already present resets its ID to null.
   */
  public void put(String elem)
  { set.put(elem, null);
  }

  public String get(String elem)
  { return (String)set.get(elem);
  }

  public String getOrCreate(Connection conn, String elem) throws SQLException
  { String id=(String)set.get(elem);
      if (id==null)
	  { id=create(conn, elem);
	  }
    return id;
  }

  private void log(String msg)
  {
    System.out.print("\n");
    System.out.print(msg);
  }
  private void log(String msg, String msg1)
  {
    System.out.print("\n");
    System.out.print(msg);
    System.out.print(msg1);
  }

  /**
   * Replaces each non-blank name's ID with the CLIQUE_ID of the row whose value_id equals it,
   * using a table named from modelName. The name is checked against an identifier pattern because
   * it is concatenated into SQL. With several rows the last one wins; no rows or any exception
   * leaves the ID as it was. Changing values of existing keys is not a structural change, so the
   * key iteration stays valid.
   */
  public void updateToCanonicalIDs(Connection conn, String modelName) throws SQLException {
      PreparedStatement stmt=null;
      ResultSet rset=null;
      Iterator iter;
      String curVal;
      // Blank nodes are left untouched
      String prefix= "_:";
      
      if (modelName == null || !modelName.matches("[A-Za-z][A-Za-z0-9_$#]*"))
          throw new SQLException("Invalid model name: " + modelName);

      iter = set.keySet().iterator();
      while (iter.hasNext()) {
	  curVal= (String)iter.next();
	  if (!curVal.startsWith(prefix)){
          try {
              stmt = conn.prepareStatement(
                      ("SELECT CLIQUE_ID FROM "+"MDSYS.RDFCL_"+modelName +" cl "+
                      " WHERE cl.value_id=?"));
              stmt.setString(1, (String)set.get(curVal));
              rset = stmt.executeQuery();

              while (rset.next()) {
                  String cliqueID= rset.getString("CLIQUE_ID");
            	  set.put(curVal, cliqueID);
              }
              
          } catch (Exception e) {
              // keep the current ID on failure
          }
          finally {
              if (rset != null)  rset.close();
              if (stmt != null)  stmt.close();
          }
	  }
      }
  }

  /**
   * Looks up IDs for all names in one UNION ALL query: the first branch matches URIs by the
   * (prefix, suffix) pair from value_name_prefix, the second matches URI or blank-node names
   * stored without a suffix by whole name. Found rows overwrite the map by VALUE_NAME; unfound
   * names keep null.
   */
  public void resolve(Connection conn) throws SQLException
  { CallableStatement stmt=null;
    String callStr="{?= call mdsys.rdf_apis.value_name_prefix(?,?)}";
    ResultSet rset=null;
    PreparedStatement stmt2=null;
    StringBuffer fullSql=new StringBuffer();
    String sql0="SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_NAME, VALUE_ID\n"+
                "  FROM MDSYS.RDF_VALUE$ v\n";
    String sql1=" WHERE VALUE_TYPE='UR'\n   AND (VNAME_PREFIX,VNAME_SUFFIX) IN (";
    String sql2="(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?)";
    String sql3=" WHERE VALUE_TYPE IN ('UR','BN')\n   AND VNAME_SUFFIX IS NULL\n   AND VNAME_PREFIX IN (";
    String sql4="?,?,?,?,?,?,?,?,?,?";
	String prefix= "_:";
     String key;
    int nElems=set.size();
    Iterator iter;
    int tempMax;
    int ffpos;

	if (nElems==0) return;
    try
    {
      ffpos=set.keySet().size();
      // Round the number of bind slots up to a multiple of 10
      tempMax=(ffpos/10);
       if (tempMax*10<ffpos) tempMax++;
      tempMax=tempMax*10;
      fullSql.append(sql0);fullSql.append(sql1);fullSql.append(sql2);
       for (int i=1; i<tempMax/10; i++) {fullSql.append(",");fullSql.append(sql2);}
      fullSql.append(")");
      fullSql.append("\n UNION ALL \n");
      fullSql.append(sql0);fullSql.append(sql3);fullSql.append(sql4);
       for (int i=1; i<tempMax/10; i++) {fullSql.append(",");fullSql.append(sql4);}
      fullSql.append(")");
      stmt2=conn.prepareStatement(fullSql.toString());
      stmt=conn.prepareCall(callStr);
      stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      int [] nonInitialized= new int[ffpos];
      Arrays.fill(nonInitialized,0);
      int nIterPos=0;
      ffpos=1;
      iter = set.keySet().iterator();
      while (iter.hasNext()) {
	  key = (String)iter.next();
	  // Blank-node names never get a prefix split and are left for the whole-name branch.
	  if  (!key.startsWith(prefix)){
	  stmt.setString(2, key);
	  stmt.setString(3, "UR");
	  stmt.execute();
	  String inPrefix=stmt.getString(1);
	  // Only a prefix shorter than the name yields a suffix; a 10-character name with a
	  // 7-character prefix binds the last 3 characters as suffix.
	  if (inPrefix.length()<key.length())
	  { String inSuffix=key.substring(inPrefix.length());
	    stmt2.setString(ffpos, inPrefix);
	    stmt2.setString(ffpos+1, inSuffix);
	    ffpos+=2;
	    nonInitialized[nIterPos]=1;
	  }
	  }
	  // Counted for every key, blank ones included, so it matches the second pass over the same
	  // unchanged key order.
	  nIterPos++;
      }
      // Pads the rest of the pair slots with null, which match nothing in an IN list, leaving
      // ffpos at 2*tempMax+1 where the second branch starts.
      for (int i=2*tempMax; ffpos<=i; ffpos+=2)
      { stmt2.setString(ffpos, null);
	    stmt2.setString(ffpos+1, null);
      }
      // Keys without a prefix/suffix split are looked up by whole name
      nIterPos=0;
      iter = set.keySet().iterator();
     while (iter.hasNext()) {
      key=(String)iter.next();
      // Only names that got no pair binding are bound here, by whole name.
      if (nonInitialized[nIterPos]==0){
      stmt2.setString(ffpos, key);
      ffpos++;
    }
      nIterPos++;
      }

      for (int i=3*tempMax; ffpos<=i; ffpos++)
      { stmt2.setString(ffpos, null);
      }
      rset=stmt2.executeQuery();
      while (rset.next())
      { String valName=rset.getString("VALUE_NAME");
        String valId=rset.getString("VALUE_ID");
	    set.put(valName, valId);
      }
    }
    finally
    { if (rset!=null) rset.close();
      if (stmt2!=null) stmt2.close();
      if (stmt!=null) stmt.close();
    }
     }

  /**
   * Resolves names with one query whose IN lists hold one bind per name, comparing syn_orig_value
   * of stored values, cut to 4000 characters, with the same function applied to each name, as 'UR'
   * in the first branch and 'BN' in the second. Every name is bound in both branches, blank-node
   * names included.
   */
  public void resolve2(Connection conn) throws SQLException
  {
    ResultSet rset=null;
    PreparedStatement stmt2=null;
    StringBuffer fullSql=new StringBuffer();
    String sql0="SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME,"+
                " v.VALUE_ID\n  FROM MDSYS.RDF_VALUE$ v\n  WHERE ( (     v.VALUE_TYPE = 'UR' "+
	            "            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  "+
                "             v.value_type, v.literal_type, v.language_type),1,4000) IN (";
    String sql1="substr(mdsys.rdf_apis.syn_orig_value(?,'UR',null,null),1,4000)";
    String sql3b=") union all SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME,"+
                 " v.VALUE_ID\n  FROM MDSYS.RDF_VALUE$ v\n  WHERE ( ( v.VALUE_TYPE = 'BN' "+
	             "            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  "+
                 "             v.value_type, v.literal_type, v.language_type),1,4000) IN (";
    String sql3c="substr(mdsys.rdf_apis.syn_orig_value(?,'BN',null,null),1,4000)";
    String sql4=")))";

    String key;
    int nElems=set.size();
    int ffpos;
    Iterator iter;

    if (nElems==0) return;
    try
    {
      fullSql.append(sql0);
       for (int i=0; i<set.keySet().size(); i++) {if (i>0) fullSql.append(", "); fullSql.append(sql1);}
	  fullSql.append("))\n");
	  fullSql.append(sql3b);
       for (int i=0; i<set.keySet().size(); i++) {if (i>0) fullSql.append(", "); fullSql.append(sql3c);}
	  fullSql.append(sql4);

      stmt2=conn.prepareStatement(fullSql.toString());
      ffpos=1;

      iter = set.keySet().iterator();
		while ( iter.hasNext() )
		{
			key=(String)iter.next();
	        stmt2.setString(ffpos, key);
	        ffpos++;
		}
		
		// Second pass binds the same names again, in the same order, for the blank-node branch.
		iter = set.keySet().iterator();
		while ( iter.hasNext() )
		{
			key=(String)iter.next();
	        stmt2.setString(ffpos, key);
	        ffpos++;
		}

      rset=stmt2.executeQuery();
	  while (rset.next())
	    { String valName=rset.getString("VALUE_NAME");
	      String valId=rset.getString("VALUE_ID");
	      set.put(valName, valId);
        }
    }

    finally
    { if (rset!=null) rset.close();
      if (stmt2!=null) stmt2.close();
    }
  }

  /**
   * Calls createnode for the name and stores the returned ID in the map before returning it.
   */
  public String create(Connection conn, String elem) throws SQLException
  { String callStr="{?= call mdsys.rdf_apis_internal.createnode(?)}";
    CallableStatement stmt=null;
    String id;
    try
    {
      stmt=conn.prepareCall(callStr);
      stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      stmt.setString(2, elem);
      stmt.execute();
      id=stmt.getString(1);
      set.put(elem, id);
    }
    finally
    { if (stmt!=null) stmt.close();
    }
    return id;
  }

  /**
   * Only names with a null ID are created; updating an existing key does not disturb the
   * iteration.
   */
  public void createUnresolved(Connection conn) throws SQLException
  { Iterator itr=set.keySet().iterator();
    while (itr.hasNext())
    { String name=(String)itr.next();
      if (set.get(name)==null)
        create(conn, name);
    }
  }

  /**
   * Lists each name with its ID, or null when unresolved.
   */
  public String toString()
  { String retStr="URISet:\n";
    Iterator itr=set.keySet().iterator();
	while (itr.hasNext())
	  { String valName=(String)itr.next();
	    String valId=(String)set.get(valName);
	    retStr+=" "+valName+" -> "+valId+"\n";
      }
    return retStr;
  }
}
