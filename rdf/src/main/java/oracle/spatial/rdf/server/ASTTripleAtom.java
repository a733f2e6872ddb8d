package oracle.spatial.rdf.server;

/**
 * A term of a triple or a filter: type 0 variable, 1 IRI, 2 unquoted value, 3 plain literal,
 * 4 literal with language, 5 and 6 typed literal (datatype given as IRI or prefixed name),
 * 7 expression. Two atoms are equal when type, name, datatype and language are.
 */
public class ASTTripleAtom extends SimpleNode {
  public int type;
  public String name;
  public String litType;
  public String litLang;
  public int flags;

  public ASTTripleAtom(int id) {
    super(id);
  }

  public ASTTripleAtom(sparqlParse p, int id) {
    super(p, id);
  }

  public boolean equals(Object o) {
    if (!(o instanceof ASTTripleAtom)) {
      return false;
    }
    ASTTripleAtom a = (ASTTripleAtom) o;
    return type == a.type && java.util.Objects.equals(name, a.name)
      && java.util.Objects.equals(litType, a.litType)
      && java.util.Objects.equals(litLang, a.litLang);
  }

  public int hashCode() {
    return java.util.Objects.hash(type, name, litType, litLang);
  }

  /** "TripleAtom <type> <name>": TriplesBlock reads the type and name from it. */
  public String toString() {
    return super.toString() + " " + type + " " + name;
  }
}
