package oracle.spatial.wfs;

import java.util.ResourceBundle;

/**
 * The texts of the WFS exception codes.
 */
public class WFSProcessor
{
  private static ResourceBundle exceptionMessages = null;

  /**
   * Loads the exception message bundle once.
   */
  public static synchronized void loadExceptionMessageBundle()
  {
    if (exceptionMessages == null)
      exceptionMessages = ResourceBundle.getBundle("oracle.spatial.wfs.WFSExceptions");
  }

  public static String getExceptionCode(String code)
  {
    return exceptionMessages.getString(code);
  }
}
