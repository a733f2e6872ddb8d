package oracle.spatial.elocation.dispatcher;

//
// The agent of a route component; its test request asks for a route between two well-known
// addresses.
//
public class RouterAgent extends Agent {
  public RouterAgent(String url) {
    this.url = url;
  }

  public String generateTestRequest() {
    return "<?xml version=\"1.0\" ?><route_request id=\"1\" " +
           "road_preference=\"HIGHWAY\" route_preference=\"FASTEST\" base_map=\"us_base\" " +
           "distance_unit=\"MILE\"><start_location><input_location id=\"1\"><input_address>" +
           "<us_form1 name=\"\" street=\"1600 Pennsylvania Ave\" lastline=\"Washington, DC\"/>" +
           "</input_address></input_location></start_location><end_location>" +
           "<input_location id=\"2\"><input_address><us_form1 name=\"\" street=\"50 Massachusetts Ave\" " +
           "lastline=\"Washington, DC\"/></input_address></input_location></end_location>" +
           "</route_request>";
  }

  // the reply must hold a route
  public boolean testResponseIsValid(String resp) {
    return resp != null && resp.indexOf("<route_response") >= 0 && resp.indexOf("<route ") > 0;
  }

  String getAgentType() {
    return "router";
  }
}
