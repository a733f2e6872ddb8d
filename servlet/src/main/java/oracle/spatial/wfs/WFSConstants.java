package oracle.spatial.wfs;

/**
 * Settings of the WFS read from the web-service configuration; "" and 10 stand for not yet set.
 */
public class WFSConstants
{
  public static String XSD_DIR = "";
  public static String GML3_DIR = "";
  public static String WFS_EX_XSD_DIR = "";
  public static int QUERYTIMEOUT = 10;
}
