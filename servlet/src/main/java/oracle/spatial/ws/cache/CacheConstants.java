package oracle.spatial.ws.cache;

/**
 * Keys of the cached feature type and XMLType column entries, and the namespaces of the reports.
 */
public class CacheConstants
{
  public static final String NAMESPACEURL = "NAMESPACEURL";
  public static final String FEATURETYPEID = "FEATURETYPEID";
  public static final String COLUMNNAME = "COLUMNNAME";
  public static final String OBJPATHINFO = "OBJPATHINFO";
  public static final String DESCRIBEFEATURETYPE = "DESCRIBEFEATURETYPE";
  public static final String LASTDESCRIBEFEATURETYPEGENTS = "LASTDESCRIBEFEATURETYPEGENTS";
  public static final String LASTFEATUREUPDATETS = "LASTFEATUREUPDATETS";

  public static final String OGC_URL = "http://www.opengis.net/ogc";
  public static final String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
}
