<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
         import="oracle.spatial.elocation.webpage.*" %>
<%!
  // text for an HTML attribute or element
  static String h(Object text) {
    return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
%>
<%
  request.setCharacterEncoding("UTF-8");
  // this web app's dispatcher answers the geocode and the map requests
  String dispatcher = request.getScheme() + "://" + request.getServerName() + ":" +
                      request.getServerPort() + request.getContextPath() + "/dispatcher";
  MapPage mp = new MapPage(request, dispatcher, null, null, null, null, null, null);
  if (mp.getRequestType() == MapPage.UNDEFINED)
    mp.setDefaultAddress("White House", "1600 Pennsylvania Ave NW", "Washington, DC", -77.0365, 38.8977);
  mp.renderMap();
  ElocationMap map = mp.getResultMap() != null ? mp.getResultMap() : mp.zoom();
%>
<html>
<head><title>Map</title></head>
<body>
<form method="post" action="<%= h(request.getRequestURI()) %>">
  <p>Name <input name="ad2_name" value="<%= h(mp.getAddrPlaceName()) %>">
  Street <input name="ad2_street" value="<%= h(mp.getAddrStreet()) %>">
  City, state <input name="ad2_lastline" value="<%= h(mp.getAddrLastLine()) %>">
  <button type="submit" name="operation" value="MAP_BUTTON">Find</button>
  <input type="hidden" name="select" value="US">
<% if (mp.getRequestType() == MapPage.RESOLVE_ADDRESS && mp.getResultMap() == null) { %>
  <p>The address was not found.
<% } %>
<% if (map == null) { %>
  <p>No map: the map component does not answer.
<% } else { %>
  <p><input type="image" name="map" src="<%= h(map.getMapImageURL()) %>" width="<%= mp.getWidth() %>" height="<%= mp.getHeight() %>" alt="map">
  <input type="hidden" name="lower_left_X" value="<%= map.getLowerLeftX() %>">
  <input type="hidden" name="lower_left_Y" value="<%= map.getLowerLeftY() %>">
  <input type="hidden" name="upper_right_X" value="<%= map.getUpperRightX() %>">
  <input type="hidden" name="upper_right_Y" value="<%= map.getUpperRightY() %>">
<% } %>
  <p>Centre <span id="center"><%= mp.getCenterX() %>, <%= mp.getCenterY() %></span>,
  marker <%= mp.getMarkerX() %>, <%= mp.getMarkerY() %>, zoom level <%= mp.getZoomLevel() %>.
  A click on the map centres it there.
  <input type="hidden" name="mouse_mode" value="center">
  <input type="hidden" name="centerX" value="<%= mp.getCenterX() %>">
  <input type="hidden" name="centerY" value="<%= mp.getCenterY() %>">
  <input type="hidden" name="markerX" value="<%= mp.getMarkerX() %>">
  <input type="hidden" name="markerY" value="<%= mp.getMarkerY() %>">
  <input type="hidden" name="zoom_level" value="<%= mp.getZoomLevel() %>">
  <input type="hidden" name="width" value="<%= mp.getWidth() %>">
  <input type="hidden" name="height" value="<%= mp.getHeight() %>">
</form>
</body>
</html>
