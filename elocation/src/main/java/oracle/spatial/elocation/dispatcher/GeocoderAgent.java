package oracle.spatial.elocation.dispatcher;

//
// The agent of a geocoder component; its test request geocodes a well-known address.
//
public class GeocoderAgent extends Agent {
  public GeocoderAgent(String url) {
    this.url = url;
  }

  public String generateTestRequest() {
    return "<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request><address_list>" +
           "<input_location id=\"1\"><input_address><us_form1 name=\"\" " +
           "street=\"1600 Pennsylvania Ave\" lastline=\"Washington, DC\"/>" +
           "</input_address></input_location></address_list></geocode_request>";
  }

  // the address must be found
  public boolean testResponseIsValid(String resp) {
    return resp != null && resp.indexOf("<geocode_response") >= 0 && resp.indexOf("<match ") > 0;
  }

  String getAgentType() {
    return "geocoder";
  }
}
