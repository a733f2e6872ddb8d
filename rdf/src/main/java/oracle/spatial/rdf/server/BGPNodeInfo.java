package oracle.spatial.rdf.server;

import java.util.Vector;

/**
 * An element of a basic graph pattern at one triple position: its id, position, atom type, how
 * often it occurs, its in- and out-degree as a graph node and the triples (aliases) it is in.
 */
public class BGPNodeInfo
{
  public String elem;
  public String uniqueId;
  public String position;
  public String type;
  public int in_degree;
  public int out_degree;
  public int occurences;
  public Vector<Integer> aliasList = new Vector<Integer>();

  public BGPNodeInfo(String elem, String uniqueId, String position, String type,
                     int inDegree, int outDegree, int occurences)
  { this.elem = elem;
    this.uniqueId = uniqueId;
    this.position = position;
    this.type = type;
    this.in_degree = inDegree;
    this.out_degree = outDegree;
    this.occurences = occurences;
  }

  public void addToAliasList(int alias)
  { aliasList.add(alias);
  }

  public void IncrementOutDegree()
  { out_degree++;
  }

  public void IncrementInDegree()
  { in_degree++;
  }

  public void IncrementOccurences()
  { occurences++;
  }

  public String toString()
  { return elem + " id=" + uniqueId + " " + position + " type=" + type + " in=" + in_degree
      + " out=" + out_degree + " occurences=" + occurences + " aliases=" + aliasList;
  }
}
