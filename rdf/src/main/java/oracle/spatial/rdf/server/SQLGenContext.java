package oracle.spatial.rdf.server;

/**
 * What SQL generation shares: the triple source name, the ids of IRIs and literals, the
 * variables, the context flags and the number of triples aliased so far.
 */
public class SQLGenContext
{
  public String srcTabName;
  public URIset URImap;
  public VarSet varMap;
  public LiteralSet litMap;
  public int contextFlags;
  public int nTriples;
}
