/*
 * Checks URIset: names are added with put and resolve fills in the ids already stored, leaving
 * unknown names null. createUnresolved creates those names, and updateToCanonicalIDs maps ids to
 * their canonical ones within model FAMILY. The steps must run in that order.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Names resolved to their ids, unknown ones created, ids mapped to their clique's.
 */
public class URIsetTest
{
    @Test
    public void resolvesCreatesAndCanonicalizes () throws Exception
    {
        Connection conn = Sample.load();
        URIset uris = new URIset();
        uris.put("http://example.org/alice");
        uris.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
        uris.put("http://example.org/");
        uris.put("http://example.org/nobody");
        uris.put("_:b1");

        uris.resolve(conn);
        assertEquals(Sample.id(conn, "http://example.org/alice"), uris.get("http://example.org/alice"));
        assertEquals(Sample.id(conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
                     uris.get("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"));
        // nobody is not in the store yet, so no id is set.
        assertNull(uris.get("http://example.org/nobody"));

        uris.createUnresolved(conn);
        assertEquals(Sample.id(conn, "http://example.org/nobody"), uris.get("http://example.org/nobody"));
        assertEquals(Sample.id(conn, "http://example.org/"), uris.get("http://example.org/"));
        assertEquals(Sample.id(conn, "_:b1"), uris.get("_:b1"));
        // A fresh set resolving the same names gets the same ids, so createUnresolved stored them
        // rather than only setting them in its own set.
        URIset again = new URIset();
        again.put("http://example.org/");
        again.put("_:b1");
        again.resolve(conn);
        assertEquals(uris.get("http://example.org/"), again.get("http://example.org/"));
        assertEquals(uris.get("_:b1"), again.get("_:b1"));

        URIset same = new URIset();
        same.put("http://example.org/robert");
        same.resolve(conn);
        same.updateToCanonicalIDs(conn, "FAMILY");
        // After canonicalizing in FAMILY, robert's entry holds bob's id.
        assertEquals(Sample.id(conn, "http://example.org/bob"), same.get("http://example.org/robert"));
        conn.close();
    }
}
