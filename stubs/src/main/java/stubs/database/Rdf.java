package stubs.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the functions of the vendor's RDF packages (schemas RDF_APIS, RDF_APIS_INTERNAL,
 * SEM_APIS) as H2 functions over the value table MDSYS.RDF_VALUE$ (rdf.sql). A value's type is
 * UR (URI), BN (blank node), PL (plain literal), PL@ (with language) or TL (typed literal); in a
 * query's result it is URI, BLN or LIT. A literal's text is its VNAME_PREFIX; a URI is split after
 * its last '#', '/' or ':' into VNAME_PREFIX and VNAME_SUFFIX.
 */
public class Rdf
{
  private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

  /** RDF_APIS.VALUE_NAME_PREFIX(name, type): the namespace part of a URI, or the whole name. */
  public static String valueNamePrefix(String name, String type)
  {
    if (name == null || !"UR".equals(type))
      return name;
    int split = Math.max(name.lastIndexOf('#'), Math.max(name.lastIndexOf('/'),
      name.lastIndexOf(':')));
    return split < 0 || split == name.length() - 1 ? name : name.substring(0, split + 1);
  }

  /**
   * RDF_APIS_INTERNAL.CREATENODE(term): the id of a value, stored first when new. The term is a
   * URI (bare or in angle brackets), a blank node _:x or a literal "text", "text"@lang or
   * "text"^^&lt;type&gt;.
   */
  public static String createNode(Connection conn, String term) throws SQLException
  {
    String name = term;
    String type = "UR";
    String prefix;
    String suffix = null;
    String literalType = null;
    String language = null;
    if (term.startsWith("\""))
    {
      int end = term.lastIndexOf('"');
      name = term.substring(1, end).replace("\\\"", "\"").replace("\\\\", "\\");
      String rest = term.substring(end + 1);
      type = "PL";
      if (rest.startsWith("@"))
      {
        type = "PL@";
        language = rest.substring(1);
      }
      else if (rest.startsWith("^^"))
      {
        type = "TL";
        literalType = rest.substring(2).replaceAll("^<|>$", "");
      }
      prefix = name;
    }
    else if (term.startsWith("_:"))
    {
      type = "BN";
      prefix = name;
    }
    else
    {
      name = term.replaceAll("^<|>$", "");
      prefix = valueNamePrefix(name, type);
      if (prefix.length() < name.length())
        suffix = name.substring(prefix.length());
    }
    PreparedStatement find = conn.prepareStatement("SELECT VALUE_ID FROM MDSYS.RDF_VALUE$"
      + " WHERE VALUE_NAME = ? AND VALUE_TYPE = ? AND DECODE(LITERAL_TYPE, ?, 1, 0) = 1"
      + " AND DECODE(LANGUAGE_TYPE, ?, 1, 0) = 1");
    find.setString(1, name);
    find.setString(2, type);
    find.setString(3, literalType);
    find.setString(4, language);
    ResultSet rs = find.executeQuery();
    String id = rs.next() ? rs.getString(1) : null;
    find.close();
    if (id != null)
      return id;
    rs = conn.createStatement().executeQuery("SELECT NEXT VALUE FOR MDSYS.RDF_VALUE_ID_SEQ");
    rs.next();
    id = rs.getString(1);
    PreparedStatement insert = conn.prepareStatement("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID,"
      + " VALUE_NAME, VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX, LITERAL_TYPE, LANGUAGE_TYPE)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?)");
    insert.setString(1, id);
    insert.setString(2, name);
    insert.setString(3, type);
    insert.setString(4, prefix);
    insert.setString(5, suffix);
    insert.setString(6, literalType);
    insert.setString(7, language);
    insert.executeUpdate();
    insert.close();
    return id;
  }

  private static boolean literal(String type)
  {
    return type != null && !type.equals("UR") && !type.equals("BN") && !type.equals("URI")
      && !type.equals("BLN");
  }

  private static boolean numeric(String literalType)
  {
    return literalType != null && literalType.startsWith(XSD) && literalType.substring(
      XSD.length()).matches("decimal|integer|.*Integer|long|int|short|byte|double|float"
      + "|unsigned(Long|Int|Short|Byte)");
  }

  /** SEM_APIS.GETV$NUMERICVAL: the number of a numeric literal, else null. */
  public static BigDecimal numericValue(String type, String literalType, String text)
  {
    if (!literal(type) || !numeric(literalType) || text == null)
      return null;
    try
    {
      return new BigDecimal(text.trim().replaceFirst("^\\+", ""));
    } catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * SEM_APIS.GETV$STRINGVAL: a literal without datatype or of type string as a term ("text",
   * "text"@lang, "text"^^&lt;type&gt;), else null.
   */
  public static String stringValue(String type, String literalType, String language,
    String prefix, String suffix)
  {
    if (!literal(type) || (literalType != null && !literalType.equals(XSD + "string")))
      return null;
    return termValue(type, literalType, language, prefix, suffix);
  }

  /** SEM_APIS.GETV$DATEVAL: the time of a dateTime or date literal (UTC without a zone). */
  public static Timestamp dateValue(String type, String literalType, String text)
  {
    if (!literal(type) || text == null)
      return null;
    try
    {
      if ((XSD + "dateTime").equals(literalType))
        return Timestamp.from((text.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")
          ? OffsetDateTime.parse(text) : OffsetDateTime.parse(text + "Z")).toInstant());
      if ((XSD + "date").equals(literalType))
        return Timestamp.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException e)
    {
      return null;
    }
    return null;
  }

  /** SEM_APIS.GETV$BOOLEANVAL: 1 or 0 for a boolean literal, else null. */
  public static Integer booleanValue(String type, String literalType, String text)
  {
    if (!literal(type) || !(XSD + "boolean").equals(literalType) || text == null)
      return null;
    return text.trim().equals("true") || text.trim().equals("1") ? 1 : 0;
  }

  /**
   * SEM_APIS.GETV$EBVVAL: the effective boolean value, 1 or 0: of a boolean, a number (not 0), a
   * string (not empty); null for other values.
   */
  public static Integer effectiveBooleanValue(String type, String literalType, String language,
    String text)
  {
    if (!literal(type))
      return null;
    if ((XSD + "boolean").equals(literalType))
      return booleanValue(type, literalType, text);
    if (numeric(literalType))
    {
      BigDecimal n = numericValue(type, literalType, text);
      return n == null ? 0 : n.signum() != 0 ? 1 : 0;
    }
    String s = stringValue(type, literalType, language, text, null);
    return s == null ? null : text != null && text.length() > 0 ? 1 : 0;
  }

  /** SEM_APIS.GETV$LANGVAL: a literal's language as a term "lang", "" without one. */
  public static String languageValue(String type, String language)
  {
    return !literal(type) ? null : "\"" + (language == null ? "" : language) + "\"";
  }

  /**
   * SEM_APIS.GETV$DATATYPEVAL: a literal's datatype as a term &lt;type&gt;, string for a plain
   * one without language.
   */
  public static String datatypeValue(String type, String literalType)
  {
    if (!literal(type) || (literalType == null && type.startsWith("PL@")))
      return null;
    return "<" + (literalType != null ? literalType : XSD + "string") + ">";
  }

  /** SEM_APIS.GETV$RDFTVAL: the value as an RDF term: &lt;uri&gt;, _:x, "text"@lang, "text"^^&lt;type&gt;. */
  public static String termValue(String type, String literalType, String language,
    String prefix, String suffix)
  {
    if (type == null)
      return null;
    String name = (prefix == null ? "" : prefix) + (suffix == null ? "" : suffix);
    if (type.equals("UR") || type.equals("URI"))
      return "<" + name + ">";
    if (!literal(type))
      return name;
    return "\"" + name + "\"" + (literalType != null ? "^^<" + literalType + ">"
      : language != null ? "@" + language : "");
  }

  /** TO_NUMBER(text): the number the text spells. */
  public static BigDecimal toNumber(String text)
  {
    return text == null ? null : new BigDecimal(text.trim());
  }

  /** REGEXP_INSTR(text, pattern): where the first match starts (1-based), 0 without one. */
  public static Integer regexpInstr(String text, String pattern)
  {
    return regexpInstr(text, pattern, 1, 1, 0, "");
  }

  /**
   * REGEXP_INSTR(text, pattern, position, occurrence, return option, flags): where the given
   * match from the position starts (option 0) or ends (1); flags i (ignore case), c, m, n, x.
   */
  public static Integer regexpInstr(String text, String pattern, int position, int occurrence,
    int option, String flags)
  {
    if (text == null || pattern == null)
      return null;
    int f = 0;
    for (char c : (flags == null ? "" : flags).toCharArray())
      f = c == 'i' ? f | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
        : c == 'c' ? f & ~Pattern.CASE_INSENSITIVE : c == 'm' ? f | Pattern.MULTILINE
        : c == 'n' ? f | Pattern.DOTALL : c == 'x' ? f | Pattern.COMMENTS : f;
    Matcher m = Pattern.compile(pattern, f).matcher(text);
    int from = position - 1;
    for (int n = 0; from <= text.length() && m.find(from); from = Math.max(m.end(), m.start() + 1))
      if (++n == occurrence)
        return option == 0 ? m.start() + 1 : m.end() + 1;
    return 0;
  }

  /** SYS_CONTEXT(namespace, attribute): the attribute's value in SESSION_CONTEXT, or null. */
  public static String sysContext(Connection conn, String namespace, String attribute)
    throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("SELECT \"VALUE\" FROM PUBLIC.SESSION_CONTEXT"
      + " WHERE NAMESPACE = UPPER(?) AND ATTRIBUTE = UPPER(?)");
    ps.setString(1, namespace);
    ps.setString(2, attribute);
    ResultSet rs = ps.executeQuery();
    String value = rs.next() ? rs.getString(1) : null;
    ps.close();
    return value;
  }
}
