/*
 * A matched block becomes a proxy of the vendor's callable statement. Its set calls collect
 * in-parameters by index, execute runs the block body, and its get calls read back the out values
 * that the run filled.
 */
package stubs.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;

/**
 * Stand-in for the vendor database's anonymous blocks, which H2 cannot run: a block of plain
 * statements ("declare v type; ... begin statement; ... end;") prepared as a call runs its
 * statements one by one on the connection. "select ... into v, ... from ..." sets the variables
 * from its one row, "? := v" serves a variable as an out parameter, any other statement runs with
 * its own parameters. Parameters are numbered through the whole block, as there.
 */
class PlsqlBlock implements InvocationHandler
{
  private static final Pattern BLOCK =
    Pattern.compile("(?is)\\s*declare\\s.*?\\bbegin\\s(.*)\\bend\\s*;\\s*");
  private static final Pattern SELECT_INTO =
    Pattern.compile("(?is)\\s*(select\\s.*?)\\binto\\s+(.*?)\\s+(from\\s.*)");
  private static final Pattern ASSIGN_OUT = Pattern.compile("(?s)\\s*\\?\\s*:=\\s*(\\w+)\\s*");

  private final Connection conn;
  private final String body;
  private final Map<Integer, Object> in = new HashMap<Integer, Object>();
  private final Map<Integer, Object> out = new HashMap<Integer, Object>();

  private PlsqlBlock(Connection conn, String body)
  {
    this.conn = conn;
    this.body = body;
  }

  static boolean matches(String sql)
  {
    return BLOCK.matcher(sql).matches();
  }

  static OracleCallableStatement prepare(Connection conn, String sql)
  {
    Matcher m = BLOCK.matcher(sql);
    m.matches();
    return (OracleCallableStatement) Proxy.newProxyInstance(PlsqlBlock.class.getClassLoader(),
      new Class<?>[] { OracleCallableStatement.class }, new PlsqlBlock(conn, m.group(1)));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    int n = args == null ? 0 : args.length;
    if (name.equals("equals") && n == 1)
      return proxy == args[0];
    if (name.equals("hashCode") && n == 0)
      return System.identityHashCode(proxy);
    // registerOutParameter is ignored, so an out value comes back as the object the select gave,
    // not converted to the registered type as the vendor's driver does.
    if (name.equals("close") || name.equals("registerOutParameter"))
      return null;
    if (name.equals("execute") && n == 0)
    {
      run();
      return Boolean.FALSE;
    }
    if (name.startsWith("set") && n == 2 && args[0] instanceof Integer)
    {
      in.put((Integer) args[0], args[1]);
      return null;
    }
    if (name.startsWith("get") && n == 1 && args[0] instanceof Integer)
      return out.get(args[0]);
    throw new SQLFeatureNotSupportedException(name);
  }

  private void run() throws SQLException
  {
    Map<String, Object> variables = new HashMap<String, Object>();
    int index = 1;
    for (String statement : split(body, ';'))
    {
      if (statement.trim().length() == 0)
        continue;
      Matcher assign = ASSIGN_OUT.matcher(statement);
      if (assign.matches())
      {
        out.put(index++, variables.get(assign.group(1).toUpperCase()));
        continue;
      }
      Matcher into = SELECT_INTO.matcher(statement);
      boolean query = into.matches();
      String sql = query ? into.group(1) + " " + into.group(3) : statement;
      PreparedStatement st = conn.prepareStatement(sql);
      try
      {
        for (int i = 1; i < split(sql, '?').size(); i++)
          st.setObject(i, in.get(index++));
        if (!query)
          st.execute();
        else
        {
          ResultSet rs = st.executeQuery();
          if (!rs.next())
            throw new SQLException("no data found");
          String[] names = into.group(2).split(",");
          for (int i = 0; i < names.length; i++)
            variables.put(names[i].trim().toUpperCase(), rs.getObject(i + 1));
        }
      } finally
      {
        st.close();
      }
    }
  }

  /** The text split at each separator outside string literals. */
  private static List<String> split(String s, char separator)
  {
    List<String> parts = new ArrayList<String>();
    boolean literal = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == '\'')
        literal = !literal;
      else if (s.charAt(i) == separator && !literal)
      {
        parts.add(s.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(s.substring(start));
    return parts;
  }
}
