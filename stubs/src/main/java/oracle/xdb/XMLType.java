package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

import oracle.sql.CLOB;

/**
 * Stand-in for the vendor's XML column type: the document's text, bound to a statement of the
 * stand-in database as a CLOB.
 */
public class XMLType extends CLOB
{
  private final String xml;

  public XMLType(Connection conn, String xml) throws SQLException
  {
    super(new SerialClob(xml.toCharArray()));
    this.xml = xml;
  }

  public String getStringVal()
  {
    return xml;
  }
}
