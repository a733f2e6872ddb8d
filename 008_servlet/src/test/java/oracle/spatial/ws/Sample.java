package oracle.spatial.ws;

import java.sql.Connection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import stubs.database.Database;

/**
 * Loads the WFS metadata tables and the sample into the stand-in database when the web app
 * starts (sample-web.xml), before the servlet loads its cache.
 */
public class Sample implements ServletContextListener
{
  public void contextInitialized(ServletContextEvent event)
  {
    try (Connection conn = Database.connect(null))
    {
      Database.runScript(conn, Sample.class.getResourceAsStream("wfs_tables.sql"));
      Database.runScript(conn, Sample.class.getResourceAsStream("wfs_sample.sql"));
    } catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void contextDestroyed(ServletContextEvent event)
  {
  }
}
