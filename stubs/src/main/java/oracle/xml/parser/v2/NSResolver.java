package oracle.xml.parser.v2;

/**
 * Stand-in for the vendor XML parser's namespace resolver: the namespace a prefix of an XPath
 * expression stands for.
 */
public interface NSResolver
{
  String resolveNamespacePrefix(String prefix);
}
