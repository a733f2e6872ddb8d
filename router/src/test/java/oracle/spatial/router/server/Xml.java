package oracle.spatial.router.server;

import java.io.StringReader;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Parses XML text as the route server receives it.
 */
class Xml
{
  static XMLDocument parse(String text) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(text));
    return parser.getDocument();
  }
}
