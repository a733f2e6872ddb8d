package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A rule of a rulebase, read from its row (NAME, ANTECEDENTS, CONSEQUENTS, FILTER): antecedents
 * and consequents in the form (s p o) (s p o) ..., parsed with the shared parser. Type 1 is an
 * axiom (no antecedents), type 2 a rule whose consequents are constant (it has to succeed only
 * once), type 0 any other. Run, it adds to the destination the consequents of every match of its
 * antecedents in the source that the source does not hold yet.
 */
class Rule
{
  static final String[] COLUMNS={"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID"};
  static final HashMap<String,String> NAMESPACES=new HashMap<String,String>();
  static
  { NAMESPACES.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    NAMESPACES.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
    NAMESPACES.put("xsd", "http://www.w3.org/2001/XMLSchema#");
    NAMESPACES.put("owl", "http://www.w3.org/2002/07/owl#");
  }

  int type;
  String name;
  boolean ignore;		// a constant of the antecedents is in no triple
  boolean has_liN;		// the consequents use rdf:_n properties ...
  Vector<String> liN_refs=new Vector<String>();	// ... with these ids

  String antecedents, consequents, filter;
  Filter filterExpr;	// the filter, parsed as the expression of a pattern's FILTER
  Vector antecedentTriples, consequentTriples;	// of ASTTripleAtom[3]
  List<PreparedStatement> statements=new ArrayList<PreparedStatement>();
  List<List<Long>> parameters=new ArrayList<List<Long>>();

  Rule(ResultSet rs) throws SQLException
  { name=rs.getString("NAME");
    antecedents=rs.getString("ANTECEDENTS");
    consequents=rs.getString("CONSEQUENTS");
    filter=rs.getString("FILTER");
  }

  void parse(sparqlParse parser) throws ParseException
  { antecedentTriples=new Vector();
    if (antecedents!=null && antecedents.trim().length()>0)
    { ASTInput a=parser.parse(antecedents, NAMESPACES);
      a.collect();
      antecedentTriples=a.getTriples();
    }
    ASTInput c=parser.parse(consequents, NAMESPACES);
    c.collect();
    consequentTriples=c.getTriples();
    type=antecedentTriples.isEmpty() ? 1 : c.getNVars()==0 ? 2 : 0;
    if (filter!=null && filter.trim().length()>0)
      filterExpr=new Filter((SimpleNode) parser.parse("{ FILTER ("+filter+") }", NAMESPACES)
                            .jjtGetChild(0).jjtGetChild(0).jjtGetChild(0).jjtGetChild(0));
  }

  private static String id(ASTTripleAtom atom, URIset uris, LiteralSet literals)
  { return atom.type==1 ? uris.get(atom.name) : literals.get(atom);
  }

  /**
   * A constant of the antecedents without id marks the rule to be ignored; else those of the
   * consequents are created.
   */
  void resolve(Connection conn, URIset uris, LiteralSet literals) throws SQLException
  { ignore=false;
    for (Iterator it=antecedentTriples.iterator(); it.hasNext();)
      for (ASTTripleAtom atom : (ASTTripleAtom[]) it.next())
        if (atom.type!=0 && id(atom, uris, literals)==null)
          ignore=true;
    if (ignore)
      return;
    for (Iterator it=consequentTriples.iterator(); it.hasNext();)
      for (ASTTripleAtom atom : (ASTTripleAtom[]) it.next())
        if (atom.type==1)
        { String id=uris.getOrCreate(conn, atom.name);
          if (atom.name.matches("http://www\\.w3\\.org/1999/02/22-rdf-syntax-ns#_[1-9][0-9]*")
              && !liN_refs.contains(id))
          { has_liN=true;
            liN_refs.add(id);
          }
        }
        else if (atom.type!=0)
          literals.getOrCreate(conn, atom);
  }

  IDTriple[] getAxiomTriples(URIset uris, LiteralSet literals)
  { IDTriple[] triples=new IDTriple[consequentTriples.size()];
    for (int i=0; i<triples.length; i++)
    { ASTTripleAtom[] t=(ASTTripleAtom[]) consequentTriples.get(i);
      triples[i]=new IDTriple();
      for (int j=0; j<3; j++)
        triples[i].set(j, id(t[j], uris, literals));
      triples[i].set(3, id(t[2], uris, literals));
    }
    return triples;
  }

  /**
   * Prepares, for each consequent, INSERT INTO dest SELECT DISTINCT consequent FROM the source
   * once per antecedent WHERE the antecedents match, their values (one value row per variable
   * of the filter) keep the filter AND the source lacks the consequent.
   */
  void generateSQL(SQLGenContext scx, Connection conn, String srcQuery, String dest)
    throws SQLException, RDFException
  { Map<String,String> bound=new HashMap<String,String>();
    StringBuffer from=new StringBuffer();
    StringBuffer where=new StringBuffer("1=1");
    List<Long> whereIds=new ArrayList<Long>();
    for (int i=0; i<antecedentTriples.size(); i++)
    { ASTTripleAtom[] t=(ASTTripleAtom[]) antecedentTriples.get(i);
      from.append(i>0 ? ",\n" : "").append("(").append(srcQuery).append(") t").append(i);
      for (int j=0; j<3; j++)
      { String col="t"+i+"."+COLUMNS[j];
        if (t[j].type!=0)
        { where.append(" AND ").append(col).append(" = ?");
          whereIds.add(Long.valueOf(id(t[j], scx.URImap, scx.litMap)));
        }
        else if (bound.containsKey(t[j].name))
          where.append(" AND ").append(col).append(" = ").append(bound.get(t[j].name));
        else
          bound.put(t[j].name, col);
      }
    }
    if (filterExpr!=null)
    { Map<String,String> values=new HashMap<String,String>();
      for (String var : filterExpr.getVars())
      { values.put(var, "V"+values.size());
        from.append(",\n").append(GenerateQuery.MDSYS_RDFVTAB_N_SPACE).append(values.get(var));
        where.append(" AND ").append(values.get(var)).append(".VALUE_ID = ").append(bound.get(var));
      }
      where.append(" AND ").append(filterExpr.toSQL(values, GenerateQuery.functionTypeMap()));
    }
    for (Iterator it=consequentTriples.iterator(); it.hasNext();)
    { ASTTripleAtom[] t=(ASTTripleAtom[]) it.next();
      String[] terms=new String[3];
      List<Long> ids=new ArrayList<Long>();
      for (int j=0; j<3; j++)
      { if (t[j].type==0)
        { terms[j]=bound.get(t[j].name);
          if (terms[j]==null)
            throw new RDFException("Rule "+name+": consequent variable '"+t[j].name
                                   +"' is unbound in antecedent.");
        }
        else
        { terms[j]="CAST(? AS NUMBER(38))";
          ids.add(Long.valueOf(id(t[j], scx.URImap, scx.litMap)));
        }
      }
      List<Long> params=new ArrayList<Long>(ids);
      params.addAll(whereIds);
      params.addAll(ids);
      statements.add(conn.prepareStatement(
        "INSERT INTO "+dest+" (start_node_id, p_value_id, canon_end_node_id)\n"+
        "SELECT DISTINCT "+terms[0]+", "+terms[1]+", "+terms[2]+"\nFROM "+from+
        "\nWHERE "+where+"\n AND NOT EXISTS (SELECT 1 FROM ("+srcQuery+") x"+
        " WHERE x.START_NODE_ID = "+terms[0]+" AND x.P_VALUE_ID = "+terms[1]+
        " AND x.CANON_END_NODE_ID = "+terms[2]+")"));
      parameters.add(params);
    }
  }

  /** Runs the statements; the number of triples added. */
  int run() throws SQLException
  { int added=0;
    for (int i=0; i<statements.size(); i++)
    { PreparedStatement stmt=statements.get(i);
      List<Long> params=parameters.get(i);
      for (int j=0; j<params.size(); j++)
        stmt.setLong(j+1, params.get(j));
      added+=stmt.executeUpdate();
    }
    return added;
  }

  void close() throws SQLException
  { for (PreparedStatement stmt : statements)
      stmt.close();
    statements.clear();
    parameters.clear();
  }

  public String toString()
  { return name+": "+(antecedents==null ? "" : antecedents)+" -> "+consequents
      +(filter==null ? "" : " FILTER "+filter);
  }
}
