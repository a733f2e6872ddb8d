package stubs.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * Stand-in for the vendor's LOB locators: writes through a BLOB read from a row selected FOR UPDATE
 * (SqlText adds the row id to such a query). What is written to its output stream is stored in
 * that row's column when the stream is closed.
 */
public class Lob
{
  /** The row id column SqlText appends to a query FOR UPDATE. */
  static final String ROW_ID = "_ROWID_";

  /**
   * The BLOB of the given column (index or label) of the current row, writable when the query
   * selected its row id; the plain BLOB otherwise.
   */
  static Blob locator(ResultSet rs, Object column, Blob blob, Connection conn)
    throws SQLException
  {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    if (!ROW_ID.equalsIgnoreCase(md.getColumnLabel(n)))
      return blob;
    int i = column instanceof Number ? ((Number) column).intValue() : rs.findColumn((String) column);
    String update = "UPDATE \"" + md.getSchemaName(i) + "\".\"" + md.getTableName(i) + "\" SET \""
      + md.getColumnName(i) + "\" = ? WHERE " + ROW_ID + " = ?";
    return new Locator(blob, conn, update, rs.getObject(n));
  }

  private static class Locator extends BLOB
  {
    private final Connection conn;
    private final String update;
    private final Object rowId;

    Locator(Blob blob, Connection conn, String update, Object rowId)
    {
      super(blob);
      this.conn = conn;
      this.update = update;
      this.rowId = rowId;
    }

    public OutputStream getBinaryOutputStream()
    {
      return new ByteArrayOutputStream()
      {
        private boolean closed;

        public void close() throws IOException
        {
          if (closed)
            return;
          closed = true;
          try
          {
            PreparedStatement st = conn.prepareStatement(update);
            st.setBytes(1, toByteArray());
            st.setObject(2, rowId);
            st.executeUpdate();
            st.close();
          } catch (SQLException e)
          {
            throw new IOException(e);
          }
        }
      };
    }
  }
}
