package stubs.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's SQL constructs in the RDF parts' SQL that H2 lacks, one rule per
 * construct: the outer join marker "a = t.c (+)" in a WHERE clause becomes "LEFT OUTER JOIN
 * table t ON a = t.c", INNER used as a table alias is quoted, numbered bind markers :1, :2
 * become ?, TABLE(CAST(? AS type)) alias becomes UNNEST(CAST(? AS VARCHAR ARRAY))
 * alias(COLUMN_VALUE), the ROWID pseudo-column is H2's _ROWID_, and a column VALUE compared
 * (a keyword in H2) is quoted. String literals are left as they are.
 */
final class RdfSqlText
{
  /** INNER as an alias, not as a join keyword. */
  private static final Pattern INNER_ALIAS = Pattern.compile("(?i)\\binner\\b(?!\\s+join)");
  /** A condition "left = alias.column (+)". */
  private static final Pattern OUTER =
    Pattern.compile("(?is)\\s*(.+?)\\s*=\\s*([\\w$#\"]+)\\.([\\w$#\"]+)\\s*\\(\\+\\)\\s*");
  /** A numbered bind marker. */
  private static final Pattern BIND = Pattern.compile("(?<![:\\w]):\\d+\\b");
  /** A collection of a bound array as a table. */
  private static final Pattern TABLE_CAST = Pattern.compile(
    "(?i)\\btable\\s*\\(\\s*cast\\s*\\(\\s*\\?\\s+as\\s+[\\w.$#]+\\s*\\)\\s*\\)\\s*(\\w+)");
  private static final Pattern ROWID = Pattern.compile("(?i)\\.rowid\\b");
  private static final Pattern VALUE_COLUMN =
    Pattern.compile("(?i)(?<![\\w.\"$#])value(?=\\s*(=|<|>|!=|\\bis\\b|\\blike\\b))");
  private static final Pattern WORD = Pattern.compile("(?i)\\b(FROM|WHERE|ORDER\\s+BY)\\b");

  static String adapt(String sql)
  {
    if (!sql.contains("(+)") && !INNER_ALIAS.matcher(sql).find() && !BIND.matcher(sql).find()
      && !ROWID.matcher(sql).find() && !TABLE_CAST.matcher(sql).find()
      && !VALUE_COLUMN.matcher(sql).find())
      return sql;
    List<String> literals = new ArrayList<String>();
    String masked = SqlText.mask(sql, literals);
    String s = INNER_ALIAS.matcher(masked).replaceAll("\"INNER\"");
    s = BIND.matcher(s).replaceAll("?");
    s = TABLE_CAST.matcher(s).replaceAll("UNNEST(CAST(? AS VARCHAR ARRAY)) $1(COLUMN_VALUE)");
    s = ROWID.matcher(s).replaceAll("._ROWID_");
    s = VALUE_COLUMN.matcher(s).replaceAll("\"VALUE\"");
    for (int at = s.indexOf("(+)"); at >= 0; at = s.indexOf("(+)"))
    {
      String joined = outerJoin(s, at);
      if (joined == null)
        break;
      s = joined;
    }
    return SqlText.unmask(s, literals);
  }

  /**
   * Rewrites the query level holding the marker at the given index: its FROM items named by the
   * marked conditions are left outer joined on them; null when the level is not plain.
   */
  private static String outerJoin(String s, int marker)
  {
    int depth = 0;
    int from = -1;
    int where = -1;
    // the FROM and WHERE of the marker's level: the last ones at its depth before it
    for (int i = marker - 1; i >= 0; i--)
    {
      char c = s.charAt(i);
      if (c == ')')
        depth++;
      else if (c == '(' && --depth < 0)
        break;
      else if (depth == 0 && Character.isLetter(c) && (i == 0
        || !Character.isLetterOrDigit(s.charAt(i - 1))))
      {
        Matcher w = WORD.matcher(s).region(i, s.length());
        if (w.lookingAt())
        {
          if (w.group(1).equalsIgnoreCase("WHERE") && where < 0)
            where = i;
          else if (w.group(1).equalsIgnoreCase("FROM") && where >= 0)
          {
            from = i;
            break;
          }
        }
      }
    }
    if (from < 0 || where < 0)
      return null;
    int end = s.length();
    depth = 0;
    for (int i = where; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '(')
        depth++;
      else if (c == ')' && --depth < 0)
      {
        end = i;
        break;
      }
      else if (depth == 0 && (c == 'O' || c == 'o') && WORD.matcher(s).region(i, s.length())
        .lookingAt() && i > 0 && !Character.isLetterOrDigit(s.charAt(i - 1)))
      {
        end = i;
        break;
      }
    }
    List<String> items = split(s.substring(from + 4, where), ",");
    Map<String, String> joins = new LinkedHashMap<String, String>();
    List<String> conditions = new ArrayList<String>();
    for (String condition : split(s.substring(where + 5, end), "AND"))
    {
      Matcher c = OUTER.matcher(condition);
      if (!c.matches())
      {
        conditions.add(condition.trim());
        continue;
      }
      String on = c.group(1) + " = " + c.group(2) + "." + c.group(3);
      String alias = c.group(2);
      joins.put(alias, joins.containsKey(alias) ? joins.get(alias) + " AND " + on : on);
    }
    StringBuilder list = new StringBuilder();
    StringBuilder outer = new StringBuilder();
    for (String item : items)
    {
      String[] words = item.trim().split("\\s+");
      String on = joins.get(words[words.length - 1]);
      if (on != null)
        outer.append("\nLEFT OUTER JOIN ").append(item.trim()).append(" ON ").append(on);
      else
        list.append(list.length() == 0 ? " " : "\nCROSS JOIN ").append(item.trim());
    }
    return s.substring(0, from) + "FROM" + list + outer
      + (conditions.isEmpty() ? "" : "\nWHERE " + String.join(" AND ", conditions)) + "\n"
      + s.substring(end);
  }

  /** The parts of s between the separator words (or commas) outside brackets. */
  private static List<String> split(String s, String separator)
  {
    List<String> parts = new ArrayList<String>();
    int depth = 0;
    int begin = 0;
    int n = separator.length();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '(')
        depth++;
      else if (c == ')')
        depth--;
      else if (depth == 0 && s.regionMatches(true, i, separator, 0, n)
        && (n == 1 || (i > 0 && Character.isWhitespace(s.charAt(i - 1))
          && i + n < s.length() && Character.isWhitespace(s.charAt(i + n)))))
      {
        parts.add(s.substring(begin, i));
        begin = i + n;
      }
    }
    parts.add(s.substring(begin));
    return parts;
  }
}
