package oracle.spatial.ws;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Settings of the web services, read from the configuration file (WEB-INF/conf/WSConfig.xml, in
 * the XML form of java.util.Properties).
 */
public class WSProperties
{
  private static String rootPath = null;
  private static Properties properties = new Properties();

  public static void setRootPath(String path)
  {
    rootPath = path;
  }

  /**
   * Reads the settings from the configuration file at that path.
   */
  public static void setPath(String path) throws IOException
  {
    Properties read = new Properties();
    InputStream in = new FileInputStream(path);
    try
    {
      read.loadFromXML(in);
    } finally
    {
      in.close();
    }
    properties = read;
  }

  /**
   * The setting of that name, "" when it is absent.
   */
  public static String getProperty(String name)
  {
    return properties.getProperty(name, "").trim();
  }

  /**
   * The settings for one request: those set, with SERVICE_URI_PREFIX, when not set, the address
   * of this web application as the request reached it.
   */
  public static Hashtable getProperties(HttpServletRequest req, boolean isXMLInterface)
  {
    Hashtable<String, String> settings = new Hashtable<String, String>();
    for (String name : properties.stringPropertyNames())
      if (getProperty(name).length() > 0)
        settings.put(name, getProperty(name));
    if (!settings.containsKey("SERVICE_URI_PREFIX"))
      settings.put("SERVICE_URI_PREFIX", req.getScheme() + "://" + req.getServerName() + ":"
        + req.getServerPort() + req.getContextPath() + "/");
    return settings;
  }

  /**
   * Sets the level of the web services' loggers from LOG_LEVEL (a java.util.logging level).
   */
  public static void setLogProperties()
  {
    if (getProperty("LOG_LEVEL").length() > 0)
      java.util.logging.Logger.getLogger("oracle.spatial")
        .setLevel(Level.parse(getProperty("LOG_LEVEL")));
  }
}
