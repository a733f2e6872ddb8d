package oracle.xml.parser.schema;

/**
 * Stand-in for the vendor XML parser's element declaration: its name.
 */
public class XSDElement
{
  private final String name;

  XSDElement(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
