package stubs.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's SQL dialect where H2 lacks it: the text is adapted before H2 sees it,
 * one rule per construct. String literals are left as they are.
 */
final class SqlText
{
  private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
  private static final Pattern MASKED = Pattern.compile("'(\\d+)'");

  /** Attribute of a geometry column, alias.column.attribute: (alias.column).attribute. */
  private static final Pattern ATTRIBUTE =
    Pattern.compile("(?i)\\b([a-z_][\\w$#]*\\.[a-z_][\\w$#]*)"
    + "\\.(SDO_GTYPE|SDO_SRID|SDO_POINT|SDO_ELEM_INFO|SDO_ORDINATES)\\b");
  /** Object type constructor: a ROW value. */
  private static final Pattern OBJECT =
    Pattern.compile("(?i)\\b(?:MDSYS\\.)?(?:SDO_GEOMETRY|SDO_POINT_TYPE)\\s*\\(");
  /** Varray constructor: an ARRAY value. */
  private static final Pattern VARRAY =
    Pattern.compile("(?i)\\b(?:MDSYS\\.)?(?:SDO_ELEM_INFO_ARRAY|SDO_ORDINATE_ARRAY)\\s*\\(");
  /** Nearest-neighbour operator SDO_NN(geometry, query, params[, tag]) ... */
  private static final Pattern NN = Pattern.compile("(?i)\\b(?:MDSYS\\.)?SDO_NN\\s*\\(");
  /** ... and its ancillary distance by tag. */
  private static final Pattern NN_DISTANCE =
    Pattern.compile("(?i)\\b(?:MDSYS\\.)?SDO_NN_DISTANCE\\s*\\(\\s*(\\d+)\\s*\\)");
  private static final Pattern NUM_RES = Pattern.compile("(?i)SDO_NUM_RES\\s*=\\s*(\\d+)");

  /** UNIQUE for DISTINCT, after SELECT or in an aggregate. */
  private static final Pattern UNIQUE =
    Pattern.compile("(?i)(\\bSELECT\\s+|\\b(?:COUNT|SUM|AVG|MIN|MAX)\\s*\\(\\s*)UNIQUE\\b");
  /** LOB storage clause of CREATE TABLE, LOB(column) STORE AS [name] [(...)]: dropped. */
  private static final Pattern LOB_STORAGE = Pattern.compile("(?i)\\bLOB\\s*\\([\\w$#,\\s]+\\)"
    + "\\s*STORE\\s+AS\\b(?:\\s+(?:SECUREFILE|BASICFILE))?(?:\\s+[\\w$#]+)?\\s*");
  /** EMPTY_BLOB(): an empty BLOB value. */
  private static final Pattern EMPTY_BLOB = Pattern.compile("(?i)\\bEMPTY_BLOB\\s*\\(\\s*\\)");
  /** DBMS_LOB.GETLENGTH(blob): its length in bytes. */
  private static final Pattern LOB_LENGTH =
    Pattern.compile("(?i)\\b(?:SYS\\.)?DBMS_LOB\\.GETLENGTH\\s*\\(");
  /** A query of one table FOR UPDATE also selects the row id, for writes through its LOBs. */
  private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^(\\s*SELECT\\s+.+?)(\\s+FROM\\s+"
    + "[\\w$#.\"]+(?:\\s+(?!WHERE\\b|FOR\\b)\\w+)?\\s+(?:WHERE\\s.*?\\s)?FOR\\s+UPDATE\\b.*)$");

  /** Function called without parentheses: DBMS_SESSION.UNIQUE_SESSION_ID. */
  private static final Pattern SESSION_ID =
    Pattern.compile("(?i)\\bDBMS_SESSION\\.UNIQUE_SESSION_ID\\b(?!\\s*\\()");

  static String adapt(String sql)
  {
    sql = SESSION_ID.matcher(sql).replaceAll("DBMS_SESSION.UNIQUE_SESSION_ID()");
    sql = UNIQUE.matcher(sql).replaceAll("$1DISTINCT");
    sql = EMPTY_BLOB.matcher(sql).replaceAll("CAST(X'' AS BLOB)");
    sql = LOB_LENGTH.matcher(sql).replaceAll("OCTET_LENGTH(");
    sql = FOR_UPDATE.matcher(sql).replaceAll("$1, " + Lob.ROW_ID + "$2");
    for (Matcher m = LOB_STORAGE.matcher(sql); m.find(); m = LOB_STORAGE.matcher(sql))
    {
      int end = sql.startsWith("(", m.end()) ? closing(sql, m.end()) : m.end() - 1;
      if (end < 0)
        break;
      sql = sql.substring(0, m.start()) + sql.substring(end + 1);
    }
    sql = RdfSqlText.adapt(sql);
    if (!sql.toUpperCase().contains("SDO_"))
      return sql;
    List<String> literals = new ArrayList<String>();
    String s = ATTRIBUTE.matcher(mask(sql, literals)).replaceAll("($1).$2");
    s = replaceCalls(s, OBJECT, "ROW(", ")");
    s = replaceCalls(s, VARRAY, "ARRAY[", "]");
    s = nearestNeighbours(s, literals);
    return unmask(s, literals);
  }

  /** Replaces the head and the closing parenthesis of each call that the pattern finds. */
  private static String replaceCalls(String s, Pattern call, String open, String close)
  {
    for (Matcher m = call.matcher(s); m.find(); m = call.matcher(s))
    {
      int end = closing(s, m.end() - 1);
      if (end < 0)
        break;
      s = s.substring(0, m.start()) + open + s.substring(m.end(), end) + close
        + s.substring(end + 1);
    }
    return s;
  }

  /**
   * SDO_NN(g, q, 'SDO_NUM_RES=n', tag) becomes MDSYS.SDO_NN(g, q, r), true when g lies within r of
   * q, where r is the distance of the n-th nearest geometry of g's table (no limit without
   * SDO_NUM_RES). SDO_NN_DISTANCE(tag) becomes the distance between that call's g and q.
   */
  private static String nearestNeighbours(String s, List<String> literals)
  {
    Map<String, String> distances = new HashMap<String, String>();
    Matcher m = NN.matcher(s);
    for (int from = 0; m.find(from); m = NN.matcher(s))
    {
      int end = closing(s, m.end() - 1);
      List<String> args = end < 0 ? null : arguments(s.substring(m.end(), end));
      if (args == null || args.size() < 3)
        break;
      String geometry = args.get(0);
      String query = args.get(1);
      String radius = "NULL";
      Matcher num = NUM_RES.matcher(unmask(args.get(2), literals));
      if (num.find())
      {
        String column = geometry.substring(geometry.lastIndexOf('.') + 1);
        radius = "(SELECT MAX(D) FROM (SELECT MDSYS.SDO_NN_DISTANCE(" + column + ", " + query
          + ") D FROM " + tableOf(s, geometry) + " ORDER BY D NULLS LAST FETCH FIRST "
          + num.group(1) + " ROWS ONLY))";
      }
      if (args.size() > 3)
        distances.put(args.get(3),
          "MDSYS.SDO_NN_DISTANCE(" + geometry + ", " + query + ")");
      String call = "MDSYS.SDO_NN(" + geometry + ", " + query + ", " + radius + ")";
      s = s.substring(0, m.start()) + call + s.substring(end + 1);
      from = m.start() + call.length();
    }
    StringBuffer out = new StringBuffer();
    for (m = NN_DISTANCE.matcher(s); m.find(); )
    {
      String distance = distances.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(distance != null ? distance : m.group()));
    }
    return m.appendTail(out).toString();
  }

  /** The table of a column alias.column (or column) from the FROM list; alias when not found. */
  private static String tableOf(String s, String column)
  {
    int dot = column.lastIndexOf('.');
    String alias = dot < 0 ? null : column.substring(0, dot);
    Matcher m = Pattern.compile(alias == null ? "(?i)\\bFROM\\s+([\\w$#.]+)"
      : "(?i)(?:\\bFROM|,|\\bJOIN)\\s+([\\w$#.]+)\\s+(?:AS\\s+)?" + Pattern.quote(alias)
        + "\\b")
      .matcher(s);
    return m.find() ? m.group(1) : alias;
  }

  /** Index of the parenthesis that closes the one at open, or -1. */
  private static int closing(String s, int open)
  {
    int depth = 0;
    for (int i = open; i < s.length(); i++)
    {
      if (s.charAt(i) == '(')
        depth++;
      else if (s.charAt(i) == ')' && --depth == 0)
        return i;
    }
    return -1;
  }

  /** The arguments of a call, split at the commas outside brackets. */
  private static List<String> arguments(String s)
  {
    List<String> args = new ArrayList<String>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '(' || c == '[')
        depth++;
      else if (c == ')' || c == ']')
        depth--;
      else if (c == ',' && depth == 0)
      {
        args.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    args.add(s.substring(start).trim());
    return args;
  }

  /**
   * The text with each string literal replaced by its number in quotes, the literals added to the
   * list.
   */
  static String mask(String sql, List<String> literals)
  {
    StringBuffer masked = new StringBuffer();
    Matcher m = LITERAL.matcher(sql);
    while (m.find())
    {
      literals.add(m.group());
      m.appendReplacement(masked, "'" + (literals.size() - 1) + "'");
    }
    return m.appendTail(masked).toString();
  }

  static String unmask(String s, List<String> literals)
  {
    StringBuffer out = new StringBuffer();
    Matcher m = MASKED.matcher(s);
    while (m.find())
      m.appendReplacement(out,
        Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
    return m.appendTail(out).toString();
  }
}
