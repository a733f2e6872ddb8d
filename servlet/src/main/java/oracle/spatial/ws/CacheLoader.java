package oracle.spatial.ws;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.cache.CacheManager;

/**
 * The loaded caches of WFS metadata by cache id, each with the admin connection it was read
 * through (kept open for the requests that use the cache).
 */
public class CacheLoader
{
  private static Hashtable<String, CacheManager> caches = new Hashtable<String, CacheManager>();
  private static Hashtable<String, Connection> connections = new Hashtable<String, Connection>();

  public static CacheManager getCache(String cacheId)
  {
    return caches.get(cacheId);
  }

  public static Connection getCacheConnection(String cacheId)
  {
    return connections.get(cacheId);
  }

  public static synchronized void load(String cacheId, OracleConnection conn) throws Exception
  {
    caches.put(cacheId, new CacheManager(conn));
    connections.put(cacheId, conn);
  }

  /**
   * Loads the cache WFS_CACHE_ID through a connection of the data source WFS_ADMIN_CONN_NAME.
   */
  public static void loadCache() throws Exception
  {
    DataSource ds =
      (DataSource) new InitialContext().lookup(WSProperties.getProperty("WFS_ADMIN_CONN_NAME"));
    load(WSProperties.getProperty("WFS_CACHE_ID"), (OracleConnection) ds.getConnection());
  }
}
