package oracle.spatial.ws;

import java.sql.Connection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import stubs.database.Database;

/**
 * Loads the WFS metadata tables, the sample and the sample network of 003 into the stand-in
 * database when the web app starts (sample-web.xml), before the servlets use them. Loading again
 * restores the sample.
 */
public class Sample implements ServletContextListener
{
  public void contextInitialized(ServletContextEvent event)
  {
    try (Connection conn = Database.connect(null))
    {
      Database.runScript(conn, Sample.class.getResourceAsStream("wfs_tables.sql"));
      Database.runScript(conn, Sample.class.getResourceAsStream("wfs_sample.sql"));
      Database.runScript(conn, Sample.class.getResourceAsStream(
        "/oracle/spatial/network/xml/sample_network.sql"));
    } catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void contextDestroyed(ServletContextEvent event)
  {
  }
}
