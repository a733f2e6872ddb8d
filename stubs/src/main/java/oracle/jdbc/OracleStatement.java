package oracle.jdbc;

/**
 * Stand-in for the vendor's JDBC type of that name: the statements of the stand-in connection
 * (handing on to H2) are of this type, because the code casts to it.
 */
public interface OracleStatement extends java.sql.Statement
{
}
