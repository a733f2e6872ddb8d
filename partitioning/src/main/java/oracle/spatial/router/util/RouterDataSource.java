package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The router's source of database connections; the caller closes each one it gets.
 */
public interface RouterDataSource
{
    Connection getConnection() throws SQLException;
}
