/*
 * Translates between the XML text of route requests and responses and the router's in-memory
 * objects. convert reads the attributes of the route_request root, fills a new RouteRequest with
 * checked values or defaults, and reads the start and end points through extractLocation, which
 * picks the pre-geocoded or input-location parser. The first bad value stops parsing with a
 * RouteServerException carrying its own RSE code. reverse goes the other way: it builds a
 * route_response document from a RouteResponse, using the geometry and edge-id helpers for child
 * elements, and returns it as text with an XML declaration and a version comment in front.
 */
package oracle.spatial.router.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.spatial.router.util.RouterVersion;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and the class has no fields; each call works only on the arguments it is
 * given.
 */
public class XMLHelper4Router {

    /**
     * Checks each attribute in turn. DOM getAttribute returns an empty string for a missing
     * attribute, so every check below treats empty text after trim as absent and applies a
     * default. Matching ignores case, but the stored value is always the lower-case canonical
     * word, so later code can compare with equals. The first invalid attribute throws its RSE
     * error, and no later attribute is read.
     */
    public static RouteRequest convert(XMLDocument doc) throws RouteServerException {
        try {
            RouteRequest rr = new RouteRequest();
            
            // Absolute XPath: only the root element named route_request is read here; its location
            // children are read later by extractLocation.
            XMLElement elem = (XMLElement)doc.selectSingleNode("/route_request");

            // id is required and must parse as an int after trimming: " 42 " gives 42, while "4.2"
            // or "abc" gives RSE-0116.
            String id = elem.getAttribute("id").trim();
            if (id.length() == 0) {
                throw new RouteServerException("[RSE-0115: route_request element missing required id attribute]");
            } else {
                try {
                    rr.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    throw new RouteServerException("[RSE-0116: invalid format for id attribute of route_request]");
                }
            }

            // An absent route_preference defaults to shortest; "Fastest" is stored as fastest.
            String route_preference = elem.getAttribute("route_preference").trim();
            if (route_preference.length() == 0)
                rr.routePreference = "shortest";
            else if (route_preference.equalsIgnoreCase("shortest"))
                rr.routePreference = "shortest";
            else if (route_preference.equalsIgnoreCase("fastest"))
                rr.routePreference = "fastest";
            else
                throw new RouteServerException("[RSE-0117: invalid value for route_preference attribute of route_request]");

            // An absent road_preference defaults to highway, not local.
            String road_preference = elem.getAttribute("road_preference").trim();
            if (road_preference.length() == 0)
                rr.roadPreference = "highway";
            else if (road_preference.equalsIgnoreCase("local"))
                rr.roadPreference = "local";
            else if (road_preference.equalsIgnoreCase("highway"))
                rr.roadPreference = "highway";
            else
                throw new RouteServerException("[RSE-0118: invalid value for road_preference attribute of route_request]");

            // Parsed before the segment geometry and segment edge-id flags because either of those
            // can later set this field to true; the last write wins.
            String return_driving_directions = elem.getAttribute("return_driving_directions").trim();
            if (return_driving_directions.length() == 0)
                rr.returnDrivingDirections = false;
            else if (return_driving_directions.equalsIgnoreCase("false"))
                rr.returnDrivingDirections = false;
            else if (return_driving_directions.equalsIgnoreCase("true"))
                rr.returnDrivingDirections = true;
            else
                throw new RouteServerException("[RSE-0141: invalid value for return_driving_directions attribute of route_request]");

            // language is optional. When it is empty, rr.language keeps the value RouteRequest
            // starts with. Non-empty text is passed to RouteTranslator.findLocale, and no RSE
            // error is raised here.
            String language_str = elem.getAttribute("language").trim();
            if (language_str.length() > 0){
            	rr.language = RouteTranslator.findLocale(language_str);
            }
            
            String return_hierarchical_directions = elem.getAttribute("return_hierarchical_directions").trim();
            if (return_hierarchical_directions.length() == 0)
                rr.returnHierarchicalDirections = false;
            else if (return_hierarchical_directions.equalsIgnoreCase("false"))
                rr.returnHierarchicalDirections = false;
            else if (return_hierarchical_directions.equalsIgnoreCase("true"))
                rr.returnHierarchicalDirections = true;
            else
                throw new RouteServerException("[RSE-0119: invalid value for return_hierarchical_directions attribute of route_request]");


            // Three detail levels are accepted; empty means medium.
            String driving_directions_detail = elem.getAttribute("driving_directions_detail").trim();
            if (driving_directions_detail.length() == 0)
                rr.drivingDirectionsDetail = "medium";
            else if (driving_directions_detail.equalsIgnoreCase("high"))
                rr.drivingDirectionsDetail = "high";
            else if (driving_directions_detail.equalsIgnoreCase("medium"))
                rr.drivingDirectionsDetail = "medium";
            else if (driving_directions_detail.equalsIgnoreCase("low"))
                rr.drivingDirectionsDetail = "low";
            else
                throw new RouteServerException("[RSE-0130: invalid value for driving_directions_detail attribute of route_request]");
    
            String return_route_geometry = elem.getAttribute("return_route_geometry").trim();
            if (return_route_geometry.length() == 0)
                rr.returnRouteGeometry = false;
            else if (return_route_geometry.equalsIgnoreCase("false"))
                rr.returnRouteGeometry = false;
            else if (return_route_geometry.equalsIgnoreCase("true"))
                rr.returnRouteGeometry = true;
            else
                throw new RouteServerException("[RSE-0120: invalid value for return_route_geometry attribute of route_request]");

            // Unlike the other boolean flags, return_detailed_geometry defaults to true when
            // absent.
            String return_detailed_geometry = elem.getAttribute("return_detailed_geometry").trim();
            if (return_detailed_geometry.length() == 0)
                rr.returnDetailedGeometry = true;
            else if (return_detailed_geometry.equalsIgnoreCase("false"))
                rr.returnDetailedGeometry = false;
            else if (return_detailed_geometry.equalsIgnoreCase("true"))
                rr.returnDetailedGeometry = true;
            else
                throw new RouteServerException("[RSE-0121: invalid value for return_detailed_geometry attribute of route_request]");

            // Asking for segment geometry also turns driving directions on, even when
            // return_driving_directions was set to false above.
            String return_segment_geometry = elem.getAttribute("return_segment_geometry").trim();
            if (return_segment_geometry.length() == 0)
                rr.returnSegmentGeometry = false;
            else if (return_segment_geometry.equalsIgnoreCase("true")) {
                rr.returnSegmentGeometry = true;
                // Segment geometry is written inside segment elements, so segments must be
                // produced; this overrides the earlier flag.
                rr.returnDrivingDirections = true;
            }
            else if (return_segment_geometry.equalsIgnoreCase("false"))
                rr.returnSegmentGeometry = false;
            else
                throw new RouteServerException("[RSE-0142: invalid value for return_segment_geometry attribute of route_request]");

            // Route-level edge ids leave returnDrivingDirections alone, unlike the segment-level
            // flag below.
            String return_route_edge_ids = elem.getAttribute("return_route_edge_ids").trim();
            if (return_route_edge_ids.length() == 0)
                rr.returnRouteEdgeIDs = false;
            else if (return_route_edge_ids.equalsIgnoreCase("true")) {
                rr.returnRouteEdgeIDs = true;
            }
            else if (return_route_edge_ids.equalsIgnoreCase("false"))
                rr.returnRouteEdgeIDs = false;
            else
                throw new RouteServerException("[RSE-0143: invalid value for return_route_edge_ids attribute of route_request]");

            String return_segment_edge_ids = elem.getAttribute("return_segment_edge_ids").trim();
            if (return_segment_edge_ids.length() == 0)
                rr.returnSegmentEdgeIDs = false;
            else if (return_segment_edge_ids.equalsIgnoreCase("true")) {
                rr.returnSegmentEdgeIDs = true;
                // Same override as for segment geometry: per-segment edge ids go into segment
                // elements, so driving directions are forced on.
                rr.returnDrivingDirections = true;
            }
            else if (return_segment_edge_ids.equalsIgnoreCase("false"))
                rr.returnSegmentEdgeIDs = false;
            else
                throw new RouteServerException("[RSE-0144: invalid value for return_segment_edge_ids attribute of route_request]");

            
            // The default distance unit is mile; km, mile and meter are the only accepted values.
            String distance_unit = elem.getAttribute("distance_unit").trim();
            if (distance_unit.length() == 0)
                rr.distanceUnit = "mile";
            else if (distance_unit.equalsIgnoreCase("km"))
                rr.distanceUnit = "km";
            else if (distance_unit.equalsIgnoreCase("mile"))
                rr.distanceUnit = "mile";
            else if (distance_unit.equalsIgnoreCase("meter"))
                rr.distanceUnit = "meter";
            else
                throw new RouteServerException("[RSE-0122: invalid value for distance_unit attribute of route_request]");

            // lengthUnit and weightUnit must be set before the truck block, because convertLength
            // and convertWeight read them from rr; parsing them later would convert truck sizes
            // with the wrong unit.
            String length_unit = elem.getAttribute("length_unit").trim();
            if (length_unit.length() == 0)
                rr.lengthUnit = "us";
            else if (length_unit.equalsIgnoreCase("us"))
                rr.lengthUnit = "us";
            else if (length_unit.equalsIgnoreCase("metric"))
                rr.lengthUnit = "metric";
            else
                throw new RouteServerException("[RSE-0160: invalid value for length_unit attribute of route_request]");

            // time_unit defaults to minute; hour and second are the other accepted values.
            String time_unit = elem.getAttribute("time_unit").trim();
            if (time_unit.length() == 0)
                rr.timeUnit = "minute";
            else if (time_unit.equalsIgnoreCase("hour"))
                rr.timeUnit = "hour";
            else if (time_unit.equalsIgnoreCase("minute"))
                rr.timeUnit = "minute";
            else if (time_unit.equalsIgnoreCase("second"))
                rr.timeUnit = "second";
            else
                throw new RouteServerException("[RSE-0123: invalid value for time_unit attribute of route_request]");

            String weight_unit = elem.getAttribute("weight_unit").trim();
            if (weight_unit.length() == 0)
                rr.weightUnit = "us";
            else if (weight_unit.equalsIgnoreCase("us"))
                rr.weightUnit = "us";
            else if (weight_unit.equalsIgnoreCase("metric"))
                rr.weightUnit = "metric";
            else
                throw new RouteServerException("[RSE-0161: invalid value for weight_unit attribute of route_request]");

            // Parsed before the locations because its value decides which child element
            // extractLocation looks for.
            String pre_geocoded = elem.getAttribute("pre_geocoded_locations").trim();
            if (pre_geocoded.length() == 0)
                rr.preGeocodedLocations = false;
            else if (pre_geocoded.equalsIgnoreCase("false"))
                rr.preGeocodedLocations = false;
            else if (pre_geocoded.equalsIgnoreCase("true"))
                rr.preGeocodedLocations = true;
            else
            	throw new RouteServerException("[RSE-0124: invalid value for pre_geocoded_locations attribute of route_request]");

            // Start and end use the same mode, so one request cannot mix a pre-geocoded start with
            // an input-location end.
            GeocoderAddress addr = extractLocation(doc, "route_request", "start_location", rr.preGeocodedLocations);
            rr.startLocation = addr;

            addr = extractLocation(doc, "route_request", "end_location", rr.preGeocodedLocations);
            rr.endLocation = addr;

            // vehicle_type defaults to auto. The truck attributes below are read only for truck;
            // on an auto request they are ignored without error.
            String vehicleType = elem.getAttribute("vehicle_type").trim();
            if (vehicleType.length() == 0)
            	rr.vehicleType = "auto";
            else if (vehicleType.equalsIgnoreCase("auto"))
            	rr.vehicleType = "auto";
            else if (vehicleType.equalsIgnoreCase("truck")) {
            	rr.vehicleType = "truck";
                
                // truck_type is optional; when it is empty, rr.truckType is left unchanged.
                String truckType = elem.getAttribute("truck_type").trim();
                if (truckType.length() > 0) {
                    if (truckType.equalsIgnoreCase("resident")) rr.truckType = "resident";
                    else if (truckType.equalsIgnoreCase("delivery")) rr.truckType = "delivery";
                    else if (truckType.equalsIgnoreCase("trailer")) rr.truckType = "trailer";
                    else if (truckType.equalsIgnoreCase("public")) rr.truckType = "public";
                    else throw new RouteServerException("[RSE-0146: invalid value for truck_type attribute of route_request]");
                }

                String truckHeight = elem.getAttribute("truck_height").trim();
                if (truckHeight.length() > 0) {
                    // The value is converted to the internal unit before the positivity check. The
                    // conversion factor is positive, so the check gives the same result as testing
                    // the raw number. Text that is not a number gets the same RSE code.
                    try {
                        // Example with length_unit us: "13.5" becomes 13.5 * 0.3048, about 4.115.
                        rr.truckHeight = XMLHelper4Router.convertLength(rr, Float.parseFloat(truckHeight));
                    } catch (NumberFormatException e) {
                        throw new RouteServerException("[RSE-0147: invalid value for truck_height attribute of route_request]");
                    }
                    // Zero and negative heights are rejected; a missing attribute skips both
                    // checks.
                    if (rr.truckHeight <= 0)
                        throw new RouteServerException("[RSE-0147: invalid value for truck_height attribute of route_request]");
                }

                // Each remaining truck size follows the height pattern: optional, numeric,
                // converted, then required to be above zero, each with its own RSE code.
                String truckLength = elem.getAttribute("truck_length").trim();
                if (truckLength.length() > 0) {
                    try {
                        rr.truckLength = convertLength(rr, Float.parseFloat(truckLength));
                    } catch (NumberFormatException e) {
                        throw new RouteServerException("[RSE-0148: invalid value for truck_length attribute of route_request]");
                    }
                    if (rr.truckLength <= 0)
                        throw new RouteServerException("[RSE-0148: invalid value for truck_length attribute of route_request]");
                }

                String truckPerAxleWeight = elem.getAttribute("truck_per_axle_weight").trim();
                if (truckPerAxleWeight.length() > 0) {
                    try {
                        // Weights go through convertWeight, which depends on weight_unit rather
                        // than length_unit.
                        rr.truckPerAxleWeight = convertWeight(rr, Float.parseFloat(truckPerAxleWeight));
                    } catch (NumberFormatException e) {
                        throw new RouteServerException("[RSE-0149: invalid value for truck_per_axle_weight attribute of route_request]");
                    }
                    if (rr.truckPerAxleWeight <= 0)
                        throw new RouteServerException("[RSE-0149: invalid value for truck_per_axle_weight attribute of route_request]");
                }

                String truckWeight = elem.getAttribute("truck_weight").trim();
                if (truckWeight.length() > 0) {
                    try {
                        rr.truckWeight = convertWeight(rr, Float.parseFloat(truckWeight));
                    } catch (NumberFormatException e) {
                        throw new RouteServerException("[RSE-0150: invalid value for truck_weight attribute of route_request]");
                    }
                    if (rr.truckWeight <= 0)
                        throw new RouteServerException("[RSE-0150: invalid value for truck_weight attribute of route_request]");
                }

                String truckWidth = elem.getAttribute("truck_width").trim();
                if (truckWidth.length() > 0) {
                    try {
                        rr.truckWidth = convertLength(rr, Float.parseFloat(truckWidth));
                    } catch (NumberFormatException e) {
                        throw new RouteServerException("[RSE-0151: invalid value for truck_width attribute of route_request]");
                    }
                    if (rr.truckWidth <= 0)
                        throw new RouteServerException("[RSE-0151: invalid value for truck_width attribute of route_request]");
                }
            }
            else
            	throw new RouteServerException("[RSE-0145: invalid value for vehicle_type attribute of route_request]");

            // Reached only when every attribute and both locations have passed their checks.
            return rr;
            
        } catch (XSLException e) {
            // XPath evaluation errors from selectSingleNode are mapped to this one RSE code.
            throw new RouteServerException("[RSE-0125: Unable to traverse xml in route_request]");
        }
    }

    /**
     * Finds the single location child of elementName under topElemName and parses it. pre_geocoded
     * chooses the expected grandchild: for true with route_request and start_location the path is
     * /route_request/start_location/pre_geocoded_location, otherwise it ends in input_location.
     * Zero matches and several matches both throw RSE-0126, so exactly one is required. Both names
     * are used as given, in the XPath and in the error text.
     */
    public static GeocoderAddress extractLocation(XMLDocument doc, String topElemName, String elementName, boolean pre_geocoded) throws RouteServerException {
        try {
            GeocoderAddress ga = null;
            if (pre_geocoded) {
                NodeList nl = doc.selectNodes("/" + topElemName + "/" + elementName + "/pre_geocoded_location");
                if (nl == null || nl.getLength() != 1)
                    throw new RouteServerException("[RSE-0126: " + topElemName + " must contain exactly 1 " + elementName + "!]");
                // The length check above ensures item(0) exists; the cast expects the matched node
                // to be an element.
                XMLElement elem = (XMLElement)nl.item(0);
                ga = extractPreGeocodedLocation(elem);
            } else {
                NodeList nl = doc.selectNodes("/" + topElemName + "/" + elementName + "/input_location");
                if (nl == null || nl.getLength() != 1)
                    throw new RouteServerException("[RSE-0126: " + topElemName + " must contain exactly 1 " + elementName + "!]");
                XMLElement elem = (XMLElement)nl.item(0);
                // The input form gets a different parser that only requires an id and leaves the
                // address fields to the geocoder helper.
                ga = extractInputLocation(elem);
            }
            return ga;
        } catch (XSLException e) {
            // XPath failures are reported with the element and parent names so the caller can tell
            // start from end.
            throw new RouteServerException("[RSE-0113: Could not extract " + elementName + " from " + topElemName + "!]");
        }
    }
 
    /**
     * Only checks that the id attribute is present; the id is not parsed here, unlike in the
     * pre-geocoded form. All other fields come from XMLHelper4Geocoder, and the address it builds
     * is turned into the client GeocoderAddress type that RouteRequest holds.
     */
    public static GeocoderAddress extractInputLocation(XMLElement elem) throws RouteServerException {
    	String id = elem.getAttribute("id").trim();
    	
        if (id.length() == 0) {
            throw new RouteServerException("[RSE-0127: input_location element is missing required id attribute!]");
        }
        
        return XMLHelper4Geocoder.createGCAddrFromLocationNode(elem).toClientGeocoderAddress();
    }
    
    /**
     * Builds a GeocoderAddress directly from an already geocoded point, using the id attribute and
     * the edge_id, percent and side children. The parts are checked in that order, and the first
     * failure throws its own RSE code, so one call reports at most one problem.
     */
    public static GeocoderAddress extractPreGeocodedLocation(XMLElement elem) throws RouteServerException {
        GeocoderAddress geocoded = new GeocoderAddress();
        String id = elem.getAttribute("id").trim();
        if (id.length() == 0) {
            throw new RouteServerException("[RSE-0128: pre_geocoded_location element is missing required id attribute!]");
        } else {
            try {
            	// This id is parsed as a long, while the route_request id is an int.
            	geocoded.setId(Long.parseLong(id));
            } catch (NumberFormatException e) {
                throw new RouteServerException("[RSE-0129: Invalid format for id attribute of pre_geocoded_location element!]");
            }
        }

        try {
            String edge_id;
            // Relative XPath: looks only at an edge_id child of this element and takes the first
            // one if there are several.
            Node node = elem.selectSingleNode("edge_id");
            if(node != null)
                edge_id = ((XMLElement)node).getText();
            else
            	throw new RouteServerException("[RSE-0130: edge_id element missing in pre_geocoded_location element!]");
            try {
            	// The text is trimmed before parsing, so whitespace around the number in the
            	// element body is accepted.
            	geocoded.setEdgeId(Long.parseLong(edge_id.trim()));
            } catch (NumberFormatException e) {
                throw new RouteServerException("[RSE-0132: Invalid format for edge_id sub-element of pre_geocoded_location element!]");
            }
        } catch (XSLException e) {
            throw new RouteServerException("[RSE-0131: Could not extract edge_id from pre_geocoded_location element!]");
        }

        try {
            String percent;
            Node node = elem.selectSingleNode("percent");
            if(node != null)
                percent = ((XMLElement)node).getText();
            else
            	throw new RouteServerException("[RSE-0133: percent element missing in pre_geocoded_location element!]");
            try {
            	geocoded.setPercent(Double.parseDouble(percent.trim()));
            } catch (NumberFormatException e) {
                throw new RouteServerException("[RSE-0135: Invalid format for percent sub-element of pre_geocoded_location element!]");
            }
            // percent must lie in 0.0 to 1.0 with both ends included: 0.0 and 1.0 pass, while 1.5
            // or -0.1 throw RSE-0136.
            if ((geocoded.getPercent() < 0.0) || (geocoded.getPercent() > 1.0))
                throw new RouteServerException("[RSE-0136: Percent sub-element of pre_geocoded_location element must be between 0.0 and 1.0!]");
        } catch (XSLException e) {
            throw new RouteServerException("[RSE-0134: Could not extract percent from pre_geocoded_location element!]");
        }

        try {
            String side;
            Node node = elem.selectSingleNode("side");
            if(node != null)
                side = ((XMLElement)node).getText();
            else
            	throw new RouteServerException("[RSE-0137: side element missing in pre_geocoded_location element!]");
            // side must trim to exactly one character: " L " becomes 'L', while "LR" or blank text
            // throws RSE-0139.
            if (side != null && side.trim().length() == 1) {
            	geocoded.setSide(side.trim().charAt(0));
            } else {
                throw new RouteServerException("[RSE-0139: Invalid format for side sub-element of pre_geocoded_location element!]");
            }
            // The comparison is case-sensitive, so a lower-case l or r fails with RSE-0140.
            if ((geocoded.getSide() != 'L') && (geocoded.getSide() != 'R'))
                throw new RouteServerException("[RSE-0140: Side sub-element of pre_geocoded_location element must be either L or R!]");
        } catch (XSLException e) {
            throw new RouteServerException("[RSE-0138: Could not extract side from pre_geocoded_location element!]");
        }


        return geocoded;
    }

    /**
     * Creates the <code>&lt;route_geometry&gt;</code> element.
     * @param jsdo_route_geometry {@link JSDOGeometry JSDOGeometry} object, a line string (type 2)
     * or a multi line string (type 6).
     * @return <code>&lt;route_geometry&gt;</code> element.
     */
    public static XMLElement getXMLRouteGeometry(JSDOGeometry jsdo_route_geometry) {
        // Any geometry type other than 2 or 6 gives an empty route_geometry element rather than an
        // error.
        XMLElement xml_route_geometry = new XMLElement("route_geometry");

        // 2 = line string, 6 = multi line string
        if (jsdo_route_geometry.getType() == 2) {
            xml_route_geometry.appendChild(getXMLLineString(jsdo_route_geometry));
        } else if (jsdo_route_geometry.getType() == 6) {
            xml_route_geometry.appendChild(getXMLMultiLineString(jsdo_route_geometry));
        }
        return xml_route_geometry;
    }

    /**
     * Creates the <code>&lt;segment_geometry&gt;</code> element.
     * @param jsdo_segment_geometry {@link JSDOGeometry JSDOGeometry} object, a line string (type 2)
     * or a multi line string (type 6).
     * @return <code>&lt;segment_geometry&gt;</code> element.
     */
    public static XMLElement getXMLSegmentGeometry(JSDOGeometry jsdo_segment_geometry) {
        // Same dispatch as getXMLRouteGeometry; an unsupported type leaves segment_geometry with
        // no child.
        XMLElement xml_segment_geometry = new XMLElement("segment_geometry");

        // 2 = line string, 6 = multi line string
        if (jsdo_segment_geometry.getType() == 2) {
            xml_segment_geometry.appendChild(getXMLLineString(jsdo_segment_geometry));
        } else if (jsdo_segment_geometry.getType() == 6) {
            xml_segment_geometry.appendChild(getXMLMultiLineString(jsdo_segment_geometry));
        }
        return xml_segment_geometry;
    }

    /**
     * Creates the <code>&lt;LineString&gt;</code> element.
     * @param jsdo_geometry {@link JSDOGeometry JSDOGeometry} line string object.
     * @return <code>&lt;LineString&gt;</code> element.
     */
    protected static XMLElement getXMLLineString(JSDOGeometry jsdo_geometry) {
        // Writes the ordinates as x,y pairs separated by spaces inside one coordinates element.
        // For ordinates {1.5, 2.0, 3.0, 4.0} the text is " 1.5,2.0 3.0,4.0 ", with one leading and
        // one trailing space.
        XMLElement xml_line_string = new XMLElement("LineString");
        XMLElement xml_ls_coord = new XMLElement("coordinates");
        StringBuffer temp_str = new StringBuffer(" ");

        int ordinate_index=0; // Ordinates index.
        double[] ordinatesArray = jsdo_geometry.getOrdinatesArray();

        // The loop runs length/2 times with integer division and reads two ordinates per pass.
        // With an odd count the last ordinate is not written, and an empty array gives text of a
        // single space.
        for(int i=0; i < ordinatesArray.length / 2; i++)
        {
            temp_str.append(ordinatesArray[ordinate_index++]);
            temp_str.append(",");
	    temp_str.append(ordinatesArray[ordinate_index++]);
            temp_str.append(" ");
        }
        xml_ls_coord.appendChild(new XMLText(temp_str.toString()));
        xml_line_string.appendChild(xml_ls_coord);

        return xml_line_string;
    }

    /**
     * Creates the <code>&lt;MultiLineString&gt;</code> element.
     * @param jsdo_geometry {@link JSDOGeometry JSDOGeometry} multi line string object.
     * @return <code>&lt;MultiLineString&gt;</code> element.
     */
    protected static XMLElement getXMLMultiLineString(JSDOGeometry jsdo_geometry) {
        // Each element of the multi line string becomes its own LineString child, in the order
        // getOrdinatesOfElements returns them.
        XMLElement xml_multi_line_string = new XMLElement("MultiLineString");

        Object[] ordinatesOfElementsArray;
	// Get ordinates of elements to iterate over.
	ordinatesOfElementsArray = jsdo_geometry.getOrdinatesOfElements();

	// Iterate over elements
	for(int i=0; i < ordinatesOfElementsArray.length; i++)
	{
            // Each element's ordinates are wrapped in a new linear line string with the parent's
            // dimensions and SRID, so getXMLLineString can format it like a single line.
            xml_multi_line_string.appendChild(getXMLLineString(
                JSDOGeometry.createLinearLineString((double[])ordinatesOfElementsArray[i],
                                                    jsdo_geometry.getDimensions(),
                                                    jsdo_geometry.getSRID())));
	}

        return xml_multi_line_string;
    }
 
    /**
     * Creates the <code>&lt;route_edge_ids&gt;</code> element.  The <code>&lt;route_edge_ids&gt;</code> element contains a list of route edge IDs separated by spaces.
     * @param edge_ids_str String containing a list of edge IDs.
     * @return <code>&lt;route_edge_ids&gt;</code> element.
     */
    public static XMLElement getXMLRouteEdgeIDs(String edge_ids_str) {
        // The edge-id text is inserted as given, with no splitting or checking; an empty string
        // gives an empty edge_ids element.
        XMLElement xml_route_edge_ids = new XMLElement("route_edge_ids");
        XMLElement xml_re_edge_ids = new XMLElement("edge_ids");

        xml_re_edge_ids.appendChild(new XMLText(edge_ids_str));
        xml_route_edge_ids.appendChild(xml_re_edge_ids);

        return xml_route_edge_ids;
    }

    /**
     * Creates the <code>&lt;segment_edge_ids&gt;</code> element.  The <code>&lt;segment_edge_ids&gt;</code> element contains a list of segment edge IDs separated by spaces.
     * @param edge_ids_str String containing a list of edge IDs.
     * @return <code>&lt;segment_edge_ids&gt;</code> element.
     */
    public static XMLElement getXMLSegmentEdgeIDs(String edge_ids_str) {
        // Same shape as getXMLRouteEdgeIDs, only the outer element name differs.
        XMLElement xml_segment_edge_ids = new XMLElement("segment_edge_ids");
        XMLElement xml_se_edge_ids = new XMLElement("edge_ids");

        xml_se_edge_ids.appendChild(new XMLText(edge_ids_str));
        xml_segment_edge_ids.appendChild(xml_se_edge_ids);

        return xml_segment_edge_ids;
    }

    /**
     * When rr.lengthUnit is us, the value is taken as feet and returned in metres: 10 becomes
     * 3.048. Any other unit returns the value unchanged. convert sets lengthUnit before it calls
     * this method.
     */
    public static float convertLength(RouteRequest rr, float length) {
        float temp = length;
        if (rr.lengthUnit.equalsIgnoreCase("us"))
            temp = length * 0.3048f;
        return temp;
    } 

    /**
     * When rr.weightUnit is us, the value is multiplied by 0.9071847, the tonnes in a US short
     * ton: 20 becomes about 18.14. Any other unit returns the value unchanged.
     */
    public static float convertWeight(RouteRequest rr, float weight) {
        float temp = weight;
        if (rr.weightUnit.equalsIgnoreCase("us"))
            temp = weight * 0.9071847f;
        return temp;
    }

    /**
     * Converts a route response into its XML form.
     * 
     * @param rresponse the route response
     * @return The XML text of the route_response document.
     */
    public static String reverse(RouteResponse rresponse) {
        // Builds one route element under route_response and prints the document to a string. Route
        // attributes come straight from the response fields, with numbers written by
        // String.valueOf, so a distance of 12.5 is written as "12.5".
        XMLDocument doc = new XMLDocument();
        XMLElement routeResponse = (XMLElement)doc.createElement("route_response");

        XMLElement route = (XMLElement)doc.createElement("route");
        route.setAttribute("id",               String.valueOf(rresponse.id));
        route.setAttribute("step_count",       String.valueOf(rresponse.stepCount));
        route.setAttribute("distance",         String.valueOf(rresponse.distance));
        route.setAttribute("distance_unit",    rresponse.distanceUnit);
        route.setAttribute("time",             String.valueOf(rresponse.time));
        route.setAttribute("time_unit",        rresponse.timeUnit);

        // Geometry and route edge ids are added only when present and before any segment, so they
        // come first among the children of route.
        if (rresponse.getRouteGeometry() != null)
            route.appendChild(XMLHelper4Router.getXMLRouteGeometry(rresponse.routeGeometry));

        // Unlike segment edge ids below, an empty but non-null string still produces a
        // route_edge_ids element.
        if (rresponse.getRouteEdgeIDs() != null)
            route.appendChild(XMLHelper4Router.getXMLRouteEdgeIDs(rresponse.getRouteEdgeIDs()));

        RouteSegment r_segment = null;
        // stepCount drives the loop, so segments must have at least stepCount entries; null
        // entries are skipped and produce no element.
        for (int i = 0; i < rresponse.stepCount; i++) {
            r_segment = rresponse.segments[i];
            if (r_segment == null) continue;
            XMLElement segment = (XMLElement)doc.createElement("segment");
            segment.setAttribute("sequence",    String.valueOf(r_segment.sequence));
            segment.setAttribute("instruction", r_segment.instruction);
            segment.setAttribute("distance",    String.valueOf(r_segment.distance));
            segment.setAttribute("time",        String.valueOf(r_segment.time));

            if (r_segment.segmentGeometry != null) {
                segment.appendChild(getXMLSegmentGeometry(r_segment.segmentGeometry));
            }

            // Segment edge ids are written only when the string is non-null and non-empty.
            if (r_segment.getEdgeIDs() != null && r_segment.getEdgeIDs().length() > 0) {
                segment.appendChild(getXMLSegmentEdgeIDs(r_segment.getEdgeIDs()));
            }

            // Sub-segments are nested inside their parent as segment elements with only the four
            // basic attributes. Their geometry and edge ids are not written, and nesting goes only
            // this one level deep.
            if (r_segment.subSegments != null) {
                for (int j = 0; j < r_segment.subSegments.length; j++) {
                    RouteSegment r_subSegment = r_segment.subSegments[j];
                    if (r_subSegment == null) continue;

                    XMLElement subSegment = (XMLElement)doc.createElement("segment");
                    subSegment.setAttribute("sequence",    String.valueOf(r_subSegment.sequence));
                    subSegment.setAttribute("instruction", r_subSegment.instruction);
                    subSegment.setAttribute("distance",    String.valueOf(r_subSegment.distance));
                    subSegment.setAttribute("time",        String.valueOf(r_subSegment.time));

                    segment.appendChild(subSegment);
                }
            }
            route.appendChild(segment);
        }
        routeResponse.appendChild(route);
        doc.appendChild(routeResponse);

        
        // The document is printed into an in-memory buffer; 2048 is only the starting capacity,
        // and the buffer grows as needed.
        StringWriter sw = new StringWriter(2048);
        PrintWriter pw = new PrintWriter(sw);
        
        String ret = null;
        try {
            doc.print(pw);
            ret = sw.getBuffer().toString();
        } catch (Exception e) {
        } finally {
            // Closing is wrapped so that an error while closing does not replace the text already
            // captured.
            try {
                sw.close();
                pw.close();
            } catch (Exception e) {
            }
        }

        // The XML declaration and a comment with the router and data versions are put in front by
        // string concatenation, so the printed document follows directly after them.
        return
"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
"<!-- Oracle Routeserver version " + RouterVersion.getRouterVersion() +
" (data version " + RouterVersion.getRouterDataVersion() + ") -->\n" +
ret;
    }

}
