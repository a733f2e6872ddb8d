package oracle.spatial.elocation.dispatcher;

//
// The agent of a map component; its test request asks for a small map.
//
public class MapperAgent extends Agent {
  public MapperAgent(String url) {
    this.url = url;
  }

  public String generateTestRequest() {
    return "<?xml version=\"1.0\" standalone=\"yes\"?><map_request wmtver=\"1.0.0\" title=\"\" " +
           "basemap=\"us_base\" width=\"16\" height=\"16\" bgcolor=\"#a6caf0\" format=\"GIF_URL\">" +
           "<center size=\"1\"><geoFeature><geometricProperty typeName=\"center\"><point>" +
           "<coordinates>-77.0365,38.8977</coordinates></point></geometricProperty></geoFeature>" +
           "</center></map_request>";
  }

  // the reply must point at the map image
  public boolean testResponseIsValid(String resp) {
    return resp != null && resp.indexOf("<map_response") >= 0 && resp.indexOf("<map_content") > 0;
  }

  String getAgentType() {
    return "mapper";
  }
}
