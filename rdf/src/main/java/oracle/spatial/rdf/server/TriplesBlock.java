/*
 * Holds the three parts of one triple pattern as text ready for SQL, together with each part's
 * type code, both taken from the tokens of each node's string form. Variable names lose their
 * quotes and question mark, URIs are replaced by their resolved IDs when the context's URI map
 * knows them, type 7 becomes a get_object_id call, and other nodes take their value from the
 * literal map.
 */
package oracle.spatial.rdf.server;

public class TriplesBlock
{ public String elements[];
  public String type[];

  public TriplesBlock(SimpleNode nodes[],
                      SQLGenContext context)
  {
    // More than three nodes only prints this message, and the loop then fails at elements[3];
    // fewer leave the trailing entries null.
    if (nodes.length!=3) {System.out.println("ERROR - More than 3 nodes found for Triples Block");}

    int i=0;
    elements=new String[3];
    type=new String[3];
    for (SimpleNode node:nodes)
    {
      String s = node.toString();
      // Token 2 of the node's string is the element and token 1 its type code; a string with fewer
      // than three space-separated tokens throws.
      elements[i]=s.split(" ")[2];
      type[i]=s.split(" ")[1];
      // take out '"' if present
if (type[i].equals("0")) {
	  elements[i] = elements[i].replaceAll("\"", "");
	  // Keeps the text after the first '?', e.g. "?s" becomes s.
	  elements[i] = elements[i].substring(elements[i].indexOf("?")+1);
      } else if (type[i].equals("1")) {
	  elements[i] = elements[i].replaceAll("\"", "");
	  // An unresolved URI stays as its name text.
	  if (context.URImap.set.containsKey(elements[i]))
	      { elements[i] = context.URImap.get(elements[i]);
	      }
      } else if (type[i].equals("7")) {
	  elements[i] = "mdsys.rdf_apis.get_object_id("+elements[i].replaceAll("\"","")+")";
      } else if (context.litMap.set.containsKey(node)) {
	  elements[i] = context.litMap.set.get(node);
      }
      i++;
    }
  }

  public String toString()
  { String s=elements[0]; String p=elements[1]; String o=elements[2];
    return "Triples "+s+" "+p+" "+o+"; types=["+
                      type[0]+","+type[1]+","+type[2]+"]";
  }
}
