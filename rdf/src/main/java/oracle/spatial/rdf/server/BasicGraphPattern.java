/*
 * Turns a list of triples blocks into a table of graph nodes. Each distinct pair of element and
 * position gets one BGPNodeInfo holding a sequential id, its role, counts of occurrences and
 * degrees, and the indices of the blocks that use it. populateTriplesList appends the blocks to
 * TBList and then scans the whole list to fill BGPelements.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicGraphPattern {
  List<TriplesBlock> TBList;
  Map<String,BGPNodeInfo> BGPelements;
  
  public BasicGraphPattern(){
    TBList = new ArrayList<TriplesBlock>();
    BGPelements = new HashMap<String,BGPNodeInfo>();
  }
  
  public void populateTriplesList(List<TriplesBlock> tblList){
    TBList.addAll(tblList);
    populateElements();
  }

  private void populateElements(){
    int nodeID = 0;
    // Blocks are walked from last to first, and positions from object to subject, so ids follow
    // that order: the last block's object gets id 0.
    for(int i = TBList.size()-1 ; i>=0; --i){
      TriplesBlock block = TBList.get(i);
      for(int j = 2;j>=0;--j){
        // The key joins the element text with its position, so a value used as both subject and
        // object becomes two nodes, such as "x,0" and "x,2".
        String elem =  block.elements[j]+ "," + new Integer(j).toString();
        // hashKey is of the type:elem,triples-elemenet-pos
        // as the element is a part in only one triples-element-pos 
        // in the triple.
        if(!BGPelements.containsKey(elem)){
          BGPNodeInfo newNode = null;
          if(j == 0){
            // A new subject starts with one outgoing edge and none incoming, matching the
            // outdegree increments for repeats below.
            newNode = new BGPNodeInfo(elem, 
                                    new Integer(nodeID).toString(), 
                                    "subject", 
                                    block.type[j],0,1,1);
            newNode.addToAliasList(i);
          }
          if(j == 1){
            // outdegree & indegree = -1 , not taking that in this class
            newNode = new BGPNodeInfo(elem, 
                                    new Integer(nodeID).toString(), 
                                    "predicate", 
                                    block.type[j],-1,-1,1);
            newNode.addToAliasList(i);
          }
          if(j == 2){
            newNode = new BGPNodeInfo(elem, 
                                    new Integer(nodeID).toString(), 
                                    "object", 
                                    block.type[j],1,0,1);
            newNode.addToAliasList(i);
          }
          BGPelements.put(elem, newNode);
          nodeID++;
        }
        else{
          // already exists in the list;
          BGPNodeInfo exNode = BGPelements.get(elem);
          // Block indices are added in descending order, so a key used in blocks 3 and 1 lists 3,
          // then 1.
          exNode.addToAliasList(i);
          if(j == 0){
            exNode.IncrementOutDegree();
            exNode.IncrementOccurences();
          }
          if(j==1){
            // i'm not using the outdegree/indegree properties for p
            // so i don't increment them.
            exNode.IncrementOccurences();
          }
          if(j == 2){
            exNode.IncrementInDegree();
            exNode.IncrementOccurences();
          }
        }
      }
    }
  }
  
  public String toString(){
    String result = new String();
    for(TriplesBlock block: TBList)
      result = result + block.toString() + "\n";
    // Nodes print in HashMap order, not in id order.
    for(String it: BGPelements.keySet())
      result = result+ BGPelements.get(it).toString()+"\n";
    return result;
  }
  
}
