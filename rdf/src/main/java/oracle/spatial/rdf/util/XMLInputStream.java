package oracle.spatial.rdf.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads XML that is held escaped as text (&lt;rdf:RDF ... &gt;) as the XML itself: the five
 * predefined entity references &lt; &gt; &quot; &apos; and &amp; are replaced by their characters;
 * anything else is handed on as it is.
 */
public class XMLInputStream extends FilterInputStream {

    private static final String[] ENTITIES = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };
    private static final String CHARS = "<>\"'&";

    /** Bytes read ahead that are handed on before the next read. */
    private byte[] pending = new byte[8];
    private int next;
    private int count;

    public XMLInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        if (next < count)
            return pending[next++] & 0xff;
        int c = in.read();
        if (c != '&')
            return c;
        // read on up to the longest entity and replace it when it is one
        next = 0;
        count = 0;
        pending[count++] = '&';
        while (count < 6) {
            int d = in.read();
            if (d < 0)
                break;
            pending[count++] = (byte) d;
            if (d == ';' || d == '&')
                break;
        }
        String read = new String(pending, 0, count, "ISO-8859-1");
        for (int i = 0; i < ENTITIES.length; i++) {
            if (read.equals(ENTITIES[i])) {
                count = 0;
                return CHARS.charAt(i);
            }
        }
        return pending[next++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = 0;
        for (int c = read(); c >= 0; c = n < len ? read() : -1)
            b[off + n++] = (byte) c;
        return n == 0 ? -1 : n;
    }
}
