package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * A road segment found near a point, as ReverseGeocoder fills it: the segment's address ranges and
 * geometry, the road's names, the house number, side and position found for the point, and the
 * segment's admin area.
 */
class Road
{
    long segmentId;
    String leftAddressFormat, rightAddressFormat;
    String leftAddressScheme, rightAddressScheme;
    int leftStartHouseNumber, leftEndHouseNumber;
    int rightStartHouseNumber, rightEndHouseNumber;
    String postalCode;
    /** The partition key of the segment. */
    int dca;
    /** x,y pairs of the segment's line. */
    double[] ordinates;

    String streetName, baseName, streetPrefix, streetSuffix;
    String streetTypeBefore, streetTypeAfter, streetTypeAttached;
    String languageCode, countryCode;
    long settlementId, municipalityId, regionId;
    int matchCode;
    String matchVector;

    double percent;
    char side;
    double locLongitude, locLatitude;
    int houseNumber;

    AdminArea area;

    private String addressFormat;

    Road (CountryProfile cp, String addressFormat)
    {
        this.addressFormat = addressFormat;
    }

    /**
     * The address of the point on this road, with the names of the area in the language chosen.
     */
    GeocoderAddress toAddress (CountryProfile cp, GeocoderAddress input)
    {
        GeocoderAddress ga = new GeocoderAddress();
        ga.addressFormat = addressFormat;
        ga.country = countryCode;
        ga.coordinates = new double[] { locLongitude, locLatitude };
        ga.houseNumber = houseNumber;
        ga.streetName = streetName;
        ga.baseName = baseName;
        ga.streetPrefix = streetPrefix;
        ga.streetSuffix = streetSuffix;
        ga.streetTypeBefore = streetTypeBefore;
        ga.streetTypeAfter = streetTypeAfter;
        ga.streetTypeAttached = streetTypeAttached;
        ga.language = languageCode;
        ga.postalCode = postalCode;
        ga.settlement = area.settlementName;
        ga.municipality = area.municipalityName;
        ga.region = area.regionName;
        ga.edgeId = segmentId;
        ga.percent = percent;
        ga.side = side;
        ga.matchCode = matchCode;
        ga.matchVector = matchVector;
        return ga;
    }
}
