package oracle.spatial.router.partitioning;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

import stubs.database.Database;

/**
 * The sample network on the stand-in database: each user is a schema of its own.
 */
class Sample {
    /**
     * A new connection as the user, with the tables and procedures of router_tables.sql and the
     * rows of router_sample.sql in its schema.
     */
    static Connection load(String user) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", user, user);
        Database.runScript(conn, Sample.class.getResourceAsStream("router_tables.sql"));
        Database.runScript(conn, Sample.class.getResourceAsStream("router_sample.sql"));
        conn.commit();
        return conn;
    }

    /**
     * Calls a procedure from SQL, as the database's own users do: CALL name(?, ...).
     */
    static void call(Connection conn, String procedure, Object... args) throws Exception {
        StringBuffer sql = new StringBuffer("CALL " + procedure + "(");
        for (int i = 0; i < args.length; i++)
            sql.append(i > 0 ? ", ?" : "?");
        CallableStatement cs = conn.prepareCall(sql.append(")").toString());
        for (int i = 0; i < args.length; i++)
            cs.setObject(i + 1, args[i]);
        cs.execute();
        cs.close();
        conn.commit();
    }

    static String read(Path log) throws Exception {
        return new String(Files.readAllBytes(log), "UTF-8");
    }
}
