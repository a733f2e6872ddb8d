package oracle.spatial.geocoder.server;

import oracle.spatial.elocation.common.LBSException;

/**
 * A geocoder error, told by its public subComponent, severityLevel and description.
 */
public class GeocoderException extends LBSException
{
    public GeocoderException ()
    {
        super();
        componentId = GEOCODER;
    }
}
