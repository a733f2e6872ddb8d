/*
 * Keeps literal atoms with their value ids and finds or creates those ids in the database. put
 * registers an atom with a null id, and resolve fills in the ids found in MDSYS.RDF_VALUE$ by
 * name, value type, datatype and language, comparing the language without case. createUnresolved
 * and getOrCreate create the missing ones through rdf_apis_internal.createnode from the literal's
 * N-Triples form. Atoms are keys by ASTTripleAtom equality, so atoms with the same type, name,
 * datatype and language share one entry.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps each literal atom to its value id; a null id marks the literal as not yet resolved.
 */
public class LiteralSet
{
  protected Map<ASTTripleAtom,String> set;

  public LiteralSet()
  { set=new HashMap<ASTTripleAtom,String>();
  }

  public void clear()
  { set.clear();
  }

  public void put(ASTTripleAtom atom)
  { set.put(atom, null);
  }

  public String get(ASTTripleAtom atom)
  { return set.get(atom);
  }

  /** Plain literals are PL (PL@ with a language), all with a datatype TL. */
  static String valueType(ASTTripleAtom atom)
  { return atom.litType!=null ? "TL" : atom.litLang!=null ? "PL@" : "PL";
  }

  /** The literal as a term of N-Triples: "text", "text"@lang or "text"^^<type>. */
  static String term(ASTTripleAtom atom)
  { String s="\""+atom.name.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
    if (atom.litType!=null) return s+"^^<"+atom.litType+">";
    if (atom.litLang!=null) return s+"@"+atom.litLang;
    return s;
  }

  public void resolve(Connection conn) throws SQLException
  { PreparedStatement stmt=conn.prepareStatement(
      "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME=? AND VALUE_TYPE=?"+
      " AND (LITERAL_TYPE=? OR LITERAL_TYPE IS NULL AND ? IS NULL)"+
      " AND (UPPER(LANGUAGE_TYPE)=UPPER(?) OR LANGUAGE_TYPE IS NULL AND ? IS NULL)");
    try
    { for (Map.Entry<ASTTripleAtom,String> e : set.entrySet())
      { ASTTripleAtom atom=e.getKey();
        stmt.setString(1, atom.name);
        stmt.setString(2, valueType(atom));
        // Each of the datatype and language conditions pairs "= ?" with "? IS NULL", so both of
        // its parameters get the same value, and a null datatype or language matches only rows
        // where that column is null.
        stmt.setString(3, atom.litType);
        stmt.setString(4, atom.litType);
        stmt.setString(5, atom.litLang);
        stmt.setString(6, atom.litLang);
        ResultSet rs=stmt.executeQuery();
        // An atom with no matching row keeps its null id, which createUnresolved and getOrCreate
        // later treat as missing.
        if (rs.next()) e.setValue(rs.getString(1));
        rs.close();
      }
    }
    finally
    { stmt.close();
    }
  }

  public void createUnresolved(Connection conn) throws SQLException
  { Iterator<Map.Entry<ASTTripleAtom,String>> itr=set.entrySet().iterator();
    while (itr.hasNext())
    { Map.Entry<ASTTripleAtom,String> e=itr.next();
      // Only null entries are created; setValue on the entry changes the value in place, with no
      // structural change during the iteration.
      if (e.getValue()==null)
        e.setValue(create(conn, e.getKey()));
    }
  }

  /** The literal's id, created when it has none. */
  public String getOrCreate(Connection conn, ASTTripleAtom atom) throws SQLException
  { String id=set.get(atom);
    if (id==null)
    { id=create(conn, atom);
      set.put(atom, id);
    }
    return id;
  }

  private static String create(Connection conn, ASTTripleAtom atom) throws SQLException
  { CallableStatement stmt=conn.prepareCall("{?= call mdsys.rdf_apis_internal.createnode(?)}");
    try
    { stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      // A literal named a"b with language en is passed as "a\"b"@en.
      stmt.setString(2, term(atom));
      stmt.execute();
      return stmt.getString(1);
    }
    finally
    { stmt.close();
    }
  }

  public String toString()
  { String retStr="LiteralSet:\n";
    for (Map.Entry<ASTTripleAtom,String> e : set.entrySet())
      retStr+=" "+term(e.getKey())+" -> "+e.getValue()+"\n";
    return retStr;
  }
}
