package oracle.spatial.network.lod.config;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the vendor network engine's configuration manager: it reads the configuration
 * document (LODConfigs.xml) and keeps it; without one the engine's defaults hold.
 */
public class ConfigManager
{
  private static final ConfigManager instance = new ConfigManager();

  private Document config;

  public static ConfigManager getConfigManager()
  {
    return instance;
  }

  public synchronized void loadConfig(InputStream in) throws Exception
  {
    config = null;
    if (in != null)
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      config = factory.newDocumentBuilder().parse(in);
    }
  }
}
