/*
 * Translates between the XML form of a batch routing request and response and the server's
 * BatchRouteRequest and BatchRouteResponse objects. convert reads the attributes of the
 * batch_route_request root element, checks each against a fixed set of accepted values and fills
 * schema defaults when one is absent. It then hands start_location to XMLHelper4Router and the
 * end_location elements to extractMultipleLocations. Truck dimensions pass through convertLength
 * and convertWeight, which read the request's length and weight units, so those units must be set
 * before the truck block runs. reverse goes the other way, concatenating one route or router_error
 * element per result into a response string. Every rejected input surfaces as a
 * RouteServerException whose message carries an RSE code.
 */
package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.util.RouterVersion;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

// Schema for batch_route_request and batch_route_response is as follows:
//
// <elementType id="e1" content="eltOnly" model="closed">
// <element type="start_location" minOccurs="1" maxOccurs="1"/>
// <element type="end_location" minOccurs="1" maxOccurs="*"/>
// <attribute type="id" use="required"/>
// <attribute type="cutoff_distance" default="NaN"/>
// <attribute type="route_preference" default="shortest"/>
// <attribute type="road_preference" default="highway"/>
// <attribute type="return_driving_directions" default="false"/>
// <attribute type="sort_by_distance" default="false"/>
// <attribute type="distance_unit" default="mile"/>
// <attribute type="length_unit" default="us"/>
// <attribute type="time_unit" default="minute"/>
// <attribute type="weight_unit" default="us"/>
// <attribute type="pre_geocoded_locations" default="false"/>
// <attribute type="vehicle_type" default="auto"/>
// </elementType>
//
// <elementType id="e2" content="mixed" model="closed">
// <element type="input_location" minOccurs="1" maxOccurs="1"/>
// </elementType>
//
// <elementType id="e3" content="mixed" model="closed">
// <element type="input_location" minOccurs="1" maxOccurs="1"/>
// </elementType>
//
// Truck attributes (vehicle_type="truck"):
// <attribute type="truck_type" />
// <attribute type="truck_height" />
// <attribute type="truck_length" />
// <attribute type="truck_per_axle_weight" />
// <attribute type="truck_weight" />
// <attribute type="truck_width" />
//
// <elementType id="e6" content="empty" model="closed">
// <attribute type="id" use="required"/>
// <attribute type="time" use="required"/>
// <attribute type="distance" use="required"/>
// <attribute type="distance_unit"/>
// <attribute type="time_unit"/>
// <attribute type="step_count" default="0"/>
// </elementType>
//
// <elementType id="e7" content="empty" model="closed">
// <attribute type="id"/>
// <attribute type="error_code" use="required"/>
// <attribute type="error_msg" use="required"/>
// </elementType>
//
// <elementType id="e8" content="eltOnly" model="closed">
// <element type="route" minOccurs="1" maxOccurs="*"/>
// <element type="router_error" minOccurs="0" maxOccurs="*"/>
// <attribute type="id" use="required"/>
// </elementType>

public class XMLHelper4BatchRouter
{
    /**
     * Reads the single batch_route_request element and returns a filled request; the first invalid
     * attribute stops parsing with its own RSE code, so later attributes are never checked. An
     * absent attribute reads as an empty string through DOM getAttribute, and a blank one after
     * trim takes the schema default. Accepted words match case-insensitively but are stored in one
     * fixed lower-case form, so route_preference="FASTEST" is stored as "fastest".
     */
    public static BatchRouteRequest convert(XMLDocument document)
        throws RouteServerException
    {
        // Any XSLException raised by the XPath selections in this block, including those made by
        // the location helpers, is rewrapped as RSE-0111. RouteServerExceptions thrown inside pass
        // through unchanged.
        try
        {
            BatchRouteRequest batchRouteRequest = new BatchRouteRequest();
            XMLElement batchRouteRequestElement = (XMLElement)document.selectSingleNode("/batch_route_request");

            // Required Attribute: id
            String temp = batchRouteRequestElement.getAttribute("id").trim();

            // The id must be present and must be a whole number within long range. Values such as
            // "12a" or "1.5" fail Long.parseLong and are reported as RSE-0102 rather than escaping
            // as a NumberFormatException.
            if (temp.length() == 0)
            {
                throw new RouteServerException("[RSE-0101: batch_route_request element missing required id attribute]");
            }
            else try
            {
                batchRouteRequest.id = Long.parseLong(temp);
            }
            catch (NumberFormatException e)
            {
                throw new RouteServerException(
                    "[RSE-0102: invalid format for id attribute of batch_route_request]");
            }

            // Optional Attribute: cutoff_distance
            temp = batchRouteRequestElement.getAttribute("cutoff_distance").trim();

            // NaN marks that no cutoff was given. Any text Double.parseDouble accepts is taken, so
            // "1e3" is stored as 1000.0. Nothing in this method converts the cutoff by
            // distance_unit.
            if (temp.length() == 0)
                batchRouteRequest.cutoffDistance = Double.NaN;
            else try
            {
                batchRouteRequest.cutoffDistance = Double.parseDouble(temp);
            }
            catch (NumberFormatException e)
            {
                throw new RouteServerException(
                    "[RSE-0103: invalid format for cutoff_distance attribute of batch_route_request]");
            }

            // Optional Attribute: route_preference
            temp = batchRouteRequestElement.getAttribute("route_preference").trim();

            // Only the two words shortest and fastest are accepted. Any other word, even one that
            // is close, raises RSE-0104 instead of falling back to the default.
            if (temp.length() == 0)
                batchRouteRequest.routePreference = "shortest";
            else if (temp.equalsIgnoreCase("shortest"))
                batchRouteRequest.routePreference = "shortest";
            else if (temp.equalsIgnoreCase("fastest"))
                batchRouteRequest.routePreference = "fastest";
            else
                throw new RouteServerException(
                    "[RSE-0104: invalid value for route_preference attribute of batch_route_request]");

            // Optional Attribute: road_preference
            temp = batchRouteRequestElement.getAttribute("road_preference").trim();

            if (temp.length() == 0)
                batchRouteRequest.roadPreference = "highway";
            else if (temp.equalsIgnoreCase("local"))
                batchRouteRequest.roadPreference = "local";
            else if (temp.equalsIgnoreCase("highway"))
                batchRouteRequest.roadPreference = "highway";
            else
                throw new RouteServerException(
                    "[RSE-0105: invalid value for road_preference attribute of batch_route_request]");

            // Optional Attribute: return_driving_directions

            // Driving directions are never returned for batch routes,
            // so only "false" is accepted.
            temp = batchRouteRequestElement.getAttribute("return_driving_directions").trim();

            if (temp.length() == 0)
                batchRouteRequest.returnDrivingDirections = false;
            else
            {
                if (temp.equalsIgnoreCase("false"))
                    batchRouteRequest.returnDrivingDirections = false;
                else
                    throw new RouteServerException(
                        "[RSE-0106: invalid value for return_driving_directions attribute of batch_route_request]");
            }

            // Optional Attribute: sort_by_distance
            temp = batchRouteRequestElement.getAttribute("sort_by_distance").trim();

            // Only the words true and false are accepted here, so "1" or "yes" raise RSE-0107.
            if (temp.length() == 0)
                batchRouteRequest.sortByDistance = false;
            else if (temp.equalsIgnoreCase("false"))
                batchRouteRequest.sortByDistance = false;
            else if (temp.equalsIgnoreCase("true"))
                batchRouteRequest.sortByDistance = true;
            else
                throw new RouteServerException(
                    "[RSE-0107: invalid value for sort_by_distance attribute of batch_route_request]");

            // The distance unit is only recorded on the request here, with mile as the default. No
            // value read by this method is scaled by it.
            String batchDistanceUnit = batchRouteRequestElement.getAttribute("distance_unit").trim();

 			if (batchDistanceUnit.length()==0)
				batchRouteRequest.distanceUnit = "mile";
			else if (batchDistanceUnit.equalsIgnoreCase("km"))
				batchRouteRequest.distanceUnit = "km";
			else if (batchDistanceUnit.equalsIgnoreCase("mile"))
				batchRouteRequest.distanceUnit = "mile";
			else if (batchDistanceUnit.equalsIgnoreCase("meter"))
				batchRouteRequest.distanceUnit = "meter";
			else
				throw new RouteServerException("[RSE-0108: invalid value for distance_unit attribute of batch_route_request]");

            // Optional Attribute: length_unit
            String lengthUnit = batchRouteRequestElement.getAttribute(
                "length_unit").trim();

            // length_unit has to be stored before the truck block below, because convertLength
            // reads request.lengthUnit to decide whether to scale a value.
            if (lengthUnit.length() == 0)
                batchRouteRequest.lengthUnit = "us";
            else if (lengthUnit.equalsIgnoreCase("us"))
                batchRouteRequest.lengthUnit = "us";
            else if (lengthUnit.equalsIgnoreCase(
                "metric"))
                batchRouteRequest.lengthUnit = "metric";
            else
                throw new RouteServerException(
                    "[RSE-0160: invalid value for length_unit attribute of batch_route_request]");

            String batchTimeUnit = batchRouteRequestElement.getAttribute("time_unit").trim();

 			// Like distance_unit, the time unit is only recorded here, with minute as the default
 			// when the attribute is blank.
 			if (batchTimeUnit.length()==0)
				batchRouteRequest.timeUnit = "minute";
			else if (batchTimeUnit.equalsIgnoreCase("hour"))
				batchRouteRequest.timeUnit = "hour";
			else if (batchTimeUnit.equalsIgnoreCase("minute"))
				batchRouteRequest.timeUnit = "minute";
			else if (batchTimeUnit.equalsIgnoreCase("second"))
				batchRouteRequest.timeUnit = "second";
			else
				throw new RouteServerException("[RSE-0109: invalid value for time_unit attribute of batch_route_request]");


            // Optional Attribute: weight_unit
            String weightUnit = batchRouteRequestElement.getAttribute(
                "weight_unit").trim();

            // weight_unit likewise has to be set before the truck block, because convertWeight
            // reads request.weightUnit.
            if (weightUnit.length() == 0)
                batchRouteRequest.weightUnit = "us";
            else if (weightUnit.equalsIgnoreCase("us"))
                batchRouteRequest.weightUnit = "us";
            else if (weightUnit.equalsIgnoreCase("metric"))
                batchRouteRequest.weightUnit = "metric";
            else
                throw new RouteServerException(
                    "[RSE-0161: invalid value for weight_unit attribute of batch_route_request]");

            // Optional Attribute: pre_geocoded_locations
            temp = batchRouteRequestElement.getAttribute(
                "pre_geocoded_locations").trim();

            // This flag decides which wrapper element the location extractors look for under
            // start_location and end_location, so it must be parsed before the two extraction
            // calls that follow.
            if (temp.length() == 0)
                batchRouteRequest.preGeocodedLocations = false;
            else if (temp.equalsIgnoreCase("false"))
                batchRouteRequest.preGeocodedLocations = false;
            else if (temp.equalsIgnoreCase("true"))
                batchRouteRequest.preGeocodedLocations = true;
            else
                throw new RouteServerException(
                    "[RSE-0110: invalid value for pre_geocoded_locations attribute of batch_route_request]");

            // Grab start_location

            batchRouteRequest.startLocation = XMLHelper4Router
                .extractLocation(
                document, "batch_route_request", "start_location",
                batchRouteRequest.preGeocodedLocations);

            // Grab end_locations

            batchRouteRequest.endLocations =
                extractMultipleLocations(
                document, "batch_route_request", "end_location",
                batchRouteRequest.preGeocodedLocations);

            // Optional Attribute: vehicle_type
            String vehicleType = batchRouteRequestElement.getAttribute(
                "vehicle_type").trim();

            // vehicle_type is parsed only after both locations, so a bad location is reported
            // before a bad vehicle_type. A blank value or "auto" leaves every truck field
            // untouched, and any truck_* attributes on such a request are ignored.
            if (vehicleType.length() == 0 ||
                vehicleType.equalsIgnoreCase(
                "auto"))
                batchRouteRequest.vehicleType =
                    "auto";
            else if (vehicleType.equalsIgnoreCase(
                "truck"))
            {
                // Each truck attribute is optional. One left blank keeps whatever value the
                // BatchRouteRequest field already holds.
                batchRouteRequest.vehicleType =
                    "truck";

                String truckType = batchRouteRequestElement.getAttribute(
                    "truck_type").trim();

                // The four accepted truck types match case-insensitively. Any other non-blank
                // value raises RSE-0146.
                if (truckType.length() > 0)
                {
                    if (truckType.equalsIgnoreCase(
                        "delivery"))
                        batchRouteRequest.truckType =
                            "delivery";
                    else if (truckType.equalsIgnoreCase(
                        "public"))
                        batchRouteRequest.truckType =
                            "public";
                    else if (truckType.equalsIgnoreCase(
                        "resident"))
                        batchRouteRequest.truckType =
                            "resident";
                    else if (truckType.equalsIgnoreCase(
                        "trailer"))
                        batchRouteRequest.truckType =
                            "trailer";
                    else
                        throw new RouteServerException(
                            "[RSE-0146: invalid value for truck_type attribute of batch_route_request]");
                }

                // The height is parsed as a float and converted to meters by convertLength. For
                // example, truck_height="13.5" with length_unit us becomes 13.5 × 0.3048 = 4.1148.
                String truckHeight = batchRouteRequestElement.getAttribute(
                    "truck_height").trim();

                if (truckHeight.length() > 0)
                {
                    try
                    {
                        batchRouteRequest.truckHeight = convertLength(
                            batchRouteRequest, Float.parseFloat(truckHeight));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RouteServerException(
                            "[RSE-0147: invalid value for truck_height attribute of batch_route_request]");
                    }
                    // The sign check runs after conversion; because the scale factor is positive,
                    // the sign is preserved. A value such as "-2" parses without error but is
                    // still rejected, and both kinds of failure share RSE-0147.
                    if (batchRouteRequest.truckHeight <= 0.0)
                        throw new RouteServerException(
                            "[RSE-0147: invalid value for truck_height attribute of batch_route_request]");
                }

                // Truck length follows the same parse, convert and positive-check pattern as
                // height, and reports failures as RSE-0148.
                String truckLength = batchRouteRequestElement.getAttribute(
                    "truck_length").trim();

                if (truckLength.length() > 0)
                {
                    try
                    {
                        batchRouteRequest.truckLength = convertLength(
                            batchRouteRequest, Float.parseFloat(truckLength));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RouteServerException(
                            "[RSE-0148: invalid value for truck_length attribute of batch_route_request]");
                    }
                    if (batchRouteRequest.truckLength <= 0.0)
                        throw new RouteServerException(
                            "[RSE-0148: invalid value for truck_length attribute of batch_route_request]");
                }

                // The per-axle weight is converted by convertWeight. For example, 20 with
                // weight_unit us becomes 20 × 0.9071847 = 18.143694, while the same value with
                // metric units stays 20.
                String truckPerAxleWeight = batchRouteRequestElement.getAttribute(
                    "truck_per_axle_weight").trim();

                if (truckPerAxleWeight.length() > 0)
                {
                    try
                    {
                        batchRouteRequest.truckPerAxleWeight = convertWeight(
                            batchRouteRequest, Float.parseFloat(truckPerAxleWeight));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RouteServerException(
                            "[RSE-0149: invalid value for truck_per_axle_weight attribute of batch_route_request]");
                    }
                    if (batchRouteRequest.truckPerAxleWeight <= 0.0)
                        throw new RouteServerException(
                            "[RSE-0149: invalid value for truck_per_axle_weight attribute of batch_route_request]");
                }

                // Total weight follows the per-axle pattern, and both a parse failure and a
                // non-positive result give RSE-0150.
                String truckWeight = batchRouteRequestElement.getAttribute(
                    "truck_weight").trim();

                if (truckWeight.length() > 0)
                {
                    try
                    {
                        batchRouteRequest.truckWeight = convertWeight(
                            batchRouteRequest, Float.parseFloat(truckWeight));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RouteServerException(
                            "[RSE-0150: invalid value for truck_weight attribute of batch_route_request]");
                    }
                    if (batchRouteRequest.truckWeight <= 0.0)
                        throw new RouteServerException(
                            "[RSE-0150: invalid value for truck_weight attribute of batch_route_request]");
                }

                // Width is a length, so it goes through convertLength. For example, 8.5 with
                // length_unit us becomes 2.5908. Failures give RSE-0151.
                String truckWidth = batchRouteRequestElement.getAttribute(
                    "truck_width").trim();

                if (truckWidth.length() > 0)
                {
                    try
                    {
                        batchRouteRequest.truckWidth = convertLength(
                            batchRouteRequest, Float.parseFloat(truckWidth));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RouteServerException(
                            "[RSE-0151: invalid value for truck_width attribute of batch_route_request]");
                    }
                    if (batchRouteRequest.truckWidth <= 0.0)
                        throw new RouteServerException(
                            "[RSE-0151: invalid value for truck_width attribute of batch_route_request]");
                }

                truckType = batchRouteRequestElement.getAttribute(
                    "truck_type").trim();

                if (truckType.length() > 0)
                {
                    if (truckType.equalsIgnoreCase(
                        "delivery"))
                        batchRouteRequest.truckType =
                            "delivery";
                    else if (truckType.equalsIgnoreCase(
                        "public"))
                        batchRouteRequest.truckType =
                            "public";
                    else if (truckType.equalsIgnoreCase(
                        "resident"))
                        batchRouteRequest.truckType =
                            "resident";
                    else if (truckType.equalsIgnoreCase(
                        "trailer"))
                        batchRouteRequest.truckType =
                            "trailer";
                    else
                        throw new RouteServerException(
                            "[RSE-0152: invalid value for truck_type attribute of batch_route_request]");
                }
            }
            else
                throw new RouteServerException(
                    "[RSE-0145: invalid value for vehicle_type attribute of batch_route_request]");

            // The request is returned only after every attribute and both location sets have been
            // validated, so a partly filled request never leaves this method.
            return batchRouteRequest;
        }
        catch (XSLException e)
        {
            // The XSLException details are dropped; the caller sees only the fixed RSE-0111
            // message.
            throw new RouteServerException(
                "[RSE-0111: Unable to traverse xml in batch_route_request]");
        }
    }

    // return array of GeocoderAddress
    public static GeocoderAddress[] extractMultipleLocations(
        XMLDocument document,
        String xmlParentName,
        String xmlChildName,
        boolean preGeocodedLocations)
        throws RouteServerException
    {
        // An XSLException from the XPath selection or from the per-node extractors becomes
        // RSE-0113, naming both the child and the parent element.
        try
        {
            GeocoderAddress locations[] = null;

            NodeList nodeList = null;
            String query = null;

            // For parent batch_route_request, child end_location and the flag false, the query is
            // "/batch_route_request/end_location/input_location". With the flag true, the last
            // step is pre_geocoded_location instead.
            if (preGeocodedLocations)
                query = "/" + xmlParentName + "/" +
                    xmlChildName + "/pre_geocoded_location";
            else
                query = "/" + xmlParentName + "/" +
                    xmlChildName + "/input_location";

            // One query gathers the wrapper element under every xmlChildName element. Three
            // end_location elements, each holding an input_location, give three nodes. A child
            // wrapped in the other element kind than the flag selects contributes nothing.
            nodeList = document.selectNodes(query);

            int nodeListLength;

            // A null or empty node list raises RSE-0112. The length is assigned inside the
            // condition only when nodeList is non-null, because || short-circuits.
            if (nodeList == null || (nodeListLength =
                nodeList.getLength()) < 1)
                throw new RouteServerException("[RSE-0112: " + xmlParentName +
                " must " + "contain at least 1 " + xmlChildName + "!]");

            // The array is sized exactly to the match count, so element i of the result comes from
            // the i-th node in the returned list.
            locations = new GeocoderAddress[nodeListLength];

            int i = 0;

            // The flag is tested once, and then each node is cast to XMLElement and parsed by the
            // XMLHelper4Router extractor for its kind.
            if (preGeocodedLocations)
                for (; i < nodeListLength; i ++ )
                    locations[i] = XMLHelper4Router
                        .extractPreGeocodedLocation(
                        (XMLElement)nodeList.item(i));
            else
                for (; i < nodeListLength; i ++ )
                    locations[i] = XMLHelper4Router.extractInputLocation(
                        (XMLElement)nodeList.item(i));

            // On a normal return the array is never null and holds at least one entry.
            return locations;
        }
        catch (XSLException xe)
        {
            throw new RouteServerException("[RSE-0113: Could not extract " +
                xmlChildName + " from " + xmlParentName + "!]");
        }
    }

    /**
     * A length in US units is taken as feet and converted to meters; any other unit string,
     * including metric, is returned unchanged. convert sets lengthUnit before calling this, so it
     * is never read as null on that path.
     */
    public static float convertLength(BatchRouteRequest request, float length)
    {
        // input value is assumed to have units as specified by the request's length unit

        // Internal units are meters, so convert feet if necessary
        float lengthInput = length;

        // The match is case-insensitive, even though convert always stores lowercase "us". For
        // example, 10 becomes 3.048.
        if (request.lengthUnit.equalsIgnoreCase("us"))
            lengthInput *= 0.3048F;

        return  lengthInput;
    }

    /**
     * A weight in US units is scaled by 0.9071847; any other unit string is returned unchanged.
     * Like convertLength, it depends on convert having already set request.weightUnit.
     */
    public static float convertWeight(BatchRouteRequest request, float weight)
    {
        // input value is assumed to have units as specified by the request's weight unit

        // Internal units are metric, so convert if necessary
        float weightInput = weight;

        // For example, 40 in US units becomes 36.287388, while a metric request passes 40 through
        // unchanged.
        if (request.weightUnit.equalsIgnoreCase("us"))
            weightInput *= 0.9071847F; // convert to metric

        return weightInput;
    }

    /**
     * Builds the response XML by string concatenation. If any result carries an error code other
     * than 0, 2, 12 or 21, RSE-0114 is thrown and no partial document is returned.
     */
    public static String reverse(BatchRouteResponse batchRouteResponse) throws RouteServerException
    {
        String batchRouteResponseXML;

        // The header holds the XML declaration, an XML comment with the router and data versions,
        // and the opening element carrying the batch id.
        batchRouteResponseXML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n" +
            "<!-- Oracle Routeserver version " +
            RouterVersion.getRouterVersion() +
            " (data version " + RouterVersion.getRouterDataVersion() + ") -->\n" +
            "<batch_route_response id=\"" + batchRouteResponse.id + "\">\n";

        // One element is written per result in array order. An empty resultArray yields only the
        // opening and closing batch_route_response tags.
        for (int i = 0; i < batchRouteResponse.resultArray.length; i ++ )
        {
            BatchRouteResponse.RouteResult result = batchRouteResponse.
                resultArray[i];

            // Error code 0 marks a successful route. step_count is always "0" here, and the
            // distance and time units come from the response as a whole rather than from each
            // result.
            if (result.errorCode == 0)
                batchRouteResponseXML +=
                    "<route id=\"" + result.id + "\" step_count=\"0\" " +
                    "distance=\"" + result.distance + "\" distance_unit=\"" +
                    batchRouteResponse.distanceUnit + "\" " + "time=\"" +
                    result.time + "\" time_unit=\"" + batchRouteResponse.timeUnit
                    + "\" />\n";
            else
            {
                // The opening of router_error is appended before the code is examined. Each branch
                // below completes the element with its code and message, and an unknown code
                // throws instead.
                batchRouteResponseXML +=
                    "<router_error id=\"" + result.id + "\" error_code=\"";

                // 2: end location not geocoded, 12: ambiguous end location,
                // 21: unreachable destination
                if (result.errorCode == 2)
                    batchRouteResponseXML += result.errorCode +
                        "\" error_msg=\"end_location could not be geocoded\"" +
                        "/>\n";
                else if (result.errorCode == 12)
                    batchRouteResponseXML += result.errorCode +
                        "\" error_msg=\"" + "end_location has multiple " +
                        "geocode matches\"/>\n";
                else if (result.errorCode == 21)
                    batchRouteResponseXML += result.errorCode +
                        "\" error_msg=\"route could not be computed\"/>\n";
                else
                    throw new RouteServerException(
                        "[RSE-0114: unexpected error code encountered " +
                        "while generating batch_route_response!]");
            }
        }

        // This point is reached only when every result was written, so the closing tag always
        // matches the opening one.
        batchRouteResponseXML += "</batch_route_response>";

        return batchRouteResponseXML;
    }
}
