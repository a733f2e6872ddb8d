package oracle.spatial.network.xml;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;

// the sample's stored constraint TWO_WAY_ONLY: searches keep off one-way links
public class TwoWayOnlyConstraint implements LODNetworkConstraint {
  public boolean isSatisfied(LODAnalysisInfo info) {
    return info.getNextLink().isBidirected();
  }

  public int[] getUserDataCategories() {
    return null;
  }

  public void reset() {
  }
}
