/*
 * Each method hands off to the wrapped Blob, so positions start at 1 as in JDBC, and
 * getBinaryOutputStream writes from the first byte.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Stand-in for the vendor's BLOB value: a BLOB of the stand-in database, as its result sets return
 * them, with the vendor's names for length and writing.
 */
public class BLOB implements Blob
{
  private final Blob blob;

  public BLOB(Blob blob)
  {
    this.blob = blob;
  }

  public long getLength() throws SQLException
  {
    return blob.length();
  }

  public OutputStream getBinaryOutputStream() throws SQLException
  {
    return blob.setBinaryStream(1);
  }

  public long length() throws SQLException
  {
    return blob.length();
  }

  public byte[] getBytes(long pos, int length) throws SQLException
  {
    return blob.getBytes(pos, length);
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return blob.getBinaryStream();
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    return blob.getBinaryStream(pos, length);
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    return blob.position(pattern, start);
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    return blob.position(pattern, start);
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return blob.setBytes(pos, bytes);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    return blob.setBytes(pos, bytes, offset, len);
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    return blob.setBinaryStream(pos);
  }

  public void truncate(long len) throws SQLException
  {
    blob.truncate(len);
  }

  public void free() throws SQLException
  {
    blob.free();
  }
}
