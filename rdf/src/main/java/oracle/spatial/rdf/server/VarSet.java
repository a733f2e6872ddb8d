/*
 * Records a pattern's variables and the SQL columns bound to each. put adds a name with no
 * mapping, and its index follows insertion order, so the index-based getters follow first
 * occurrence; addMapping and addExactMapping set the canonical and exact columns later. Projection
 * aliases are keyed by the upper-cased name, so only those lookups ignore case. buildColIdxMap has
 * to run after all variables are added for getValueIdPositions to cover them.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The variables of a pattern in order of first occurrence, each with the column it is bound to
 * (canonical and exact), its projection alias and the columns found equal to it. Every variable
 * owns eight result columns, the value id being the second.
 */
public class VarSet
{
  public Map<String,String> set = new HashMap<String,String>();
  public Vector<String> indexedNames = new Vector<String>();
  public Set<String> alwaysCanonNames = new HashSet<String>();
  public Set<String> funcExactNames = new HashSet<String>();
  public Map<String,String> equalColGroups = new HashMap<String,String>();
  private Map<String,String> exactMappings = new HashMap<String,String>();
  private Map<String,String> projections = new HashMap<String,String>();
  private Set<String> maybeLiterals = new HashSet<String>();
  private Collection<Integer> valueIdPositions = new ArrayList<Integer>();

  /**
   * A name put twice appears twice in indexedNames, which raises size, and its mapping is reset to
   * null.
   */
  public void put(String name)
  { set.put(name, null);
    indexedNames.add(name);
  }

  public void setMaybeLiteral(String name)
  { maybeLiterals.add(name);
  }

  public int size()
  { return indexedNames.size();
  }

  public String getNameByIndex(int i)
  { return indexedNames.get(i);
  }

  /**
   * Null both for an unknown name and for a variable that was put but never mapped.
   */
  public String getMappingByName(String name)
  { return set.get(name);
  }

  public String getMappingByIndex(int i)
  { return set.get(getNameByIndex(i));
  }

  public void addMapping(String name, String column)
  { set.put(name, column);
  }

  public void addExactMapping(String name, String column)
  { exactMappings.put(name, column);
  }

  /**
   * Null when no exact column was added for that variable.
   */
  public String getExactMappingByIndex(int i)
  { return exactMappings.get(getNameByIndex(i));
  }

  public boolean getMaybeLiteralByIndex(int i)
  { return maybeLiterals.contains(getNameByIndex(i));
  }

  public boolean getMaybeLiteralByName(String name)
  { return maybeLiterals.contains(name);
  }

  public boolean getAlwaysCanonNamesByName(String name)
  { return alwaysCanonNames.contains(name);
  }

  public boolean getFuncExactNamesByName(String name)
  { return funcExactNames.contains(name);
  }

  public void addProjection(String name, String alias)
  { projections.put(name.toUpperCase(), alias);
  }

  public String getProjectionByName(String name)
  { return projections.get(name.toUpperCase());
  }

  public void addtoColGroup(String name, String column)
  { String group = equalColGroups.get(name);
    // Columns accumulate separated by spaces: adding t0.A and then t1.B gives the group "t0.A
    // t1.B".
    equalColGroups.put(name, group == null ? column : group + " " + column);
  }

  public String getColGroupByName(String name)
  { return equalColGroups.get(name);
  }

  public void dumpColGroups()
  { for (Map.Entry<String,String> e : equalColGroups.entrySet())
      System.out.println(e.getKey() + ": " + e.getValue());
  }

  /** The 1-based positions of the value id columns. */
  public void buildColIdxMap()
  { valueIdPositions.clear();
    for (int v = 0; v < size(); v++)
      valueIdPositions.add(8 * v + 2);
  }

  public Collection<Integer> getValueIdPositions()
  { return valueIdPositions;
  }

  public int getTotalNumCols()
  { return 8 * size();
  }

  /**
   * The variable names in index order, as a new array.
   */
  public String[] returnSignature()
  { return indexedNames.toArray(new String[indexedNames.size()]);
  }

  public String toString()
  { StringBuffer s = new StringBuffer("VarSet:\n");
    Iterator<String> itr = indexedNames.iterator();
    while (itr.hasNext())
    { String name = itr.next();
      s.append(" " + name + " -> " + set.get(name) + "\n");
    }
    return s.toString();
  }
}
