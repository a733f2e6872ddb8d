package oracle.spatial.geocoder.common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLElement;

/**
 * Reads the geocoder's XML forms into its objects.
 */
public class XMLHelper4Geocoder
{
    /**
     * The address of an input_location as clients send it: input_address/us_form1 with the
     * attributes name, street ("350 5th Ave": house number and street name) and lastline
     * ("New York, NY 10118": settlement, then region and postal code). The parts not given stay
     * null; the country is the US.
     */
    public static GeocoderAddress createGCAddrFromLocationNode (XMLElement inputLocation)
    {
        GeocoderAddress address = new GeocoderAddress();
        address.country = "US";
        NodeList forms = inputLocation.getElementsByTagName("us_form1");
        if (forms.getLength() == 0)
            return address;
        Element form = (Element) forms.item(0);
        address.placeName = value(form.getAttribute("name"));

        String street = form.getAttribute("street").trim();
        String number = street.replaceFirst("^(\\d+)\\s.*", "$1");
        if (!number.equals(street))
        {
            address.houseNumber = Integer.parseInt(number);
            street = street.substring(number.length()).trim();
        }
        address.streetName = value(street);

        String lastLine = form.getAttribute("lastline").trim();
        int comma = lastLine.indexOf(',');
        address.settlement = value(comma < 0 ? lastLine : lastLine.substring(0, comma));
        if (comma >= 0)
        {
            String rest = lastLine.substring(comma + 1).trim();
            String postalCode = rest.replaceFirst("^.*?\\s*(\\d[\\d-]*)$", "$1");
            if (!postalCode.equals(rest))
            {
                address.postalCode = postalCode;
                rest = rest.substring(0, rest.length() - postalCode.length());
            }
            address.region = value(rest);
        }
        return address;
    }

    private static String value (String text)
    {
        text = text.trim();
        return text.length() == 0 ? null : text.toUpperCase();
    }
}
