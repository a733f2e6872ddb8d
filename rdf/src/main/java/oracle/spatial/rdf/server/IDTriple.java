package oracle.spatial.rdf.server;

/**
 * A triple as value ids: subject, predicate, object and the object's canonical id. Two triples
 * are equal when subject, predicate and canonical object are.
 */
public class IDTriple
{
  long s;
  long p;
  long o;
  long co;

  /** Sets position 0 (subject), 1 (predicate), 2 (object) or 3 (canonical object). */
  void set(int pos, String id)
  { long v=Long.parseLong(id);
    switch (pos)
    { case 0: s=v; break;
      case 1: p=v; break;
      case 2: o=v; break;
      default: co=v; break;
    }
  }

  public boolean equals(Object obj)
  { if (!(obj instanceof IDTriple)) return false;
    IDTriple t=(IDTriple)obj;
    return s==t.s && p==t.p && co==t.co;
  }

  public int hashCode()
  { return Long.hashCode(s)*31*31+Long.hashCode(p)*31+Long.hashCode(co);
  }

  public String toString()
  { return "("+s+" "+p+" "+co+")";
  }
}
