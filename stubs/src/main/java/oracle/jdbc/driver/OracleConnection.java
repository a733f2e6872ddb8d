package oracle.jdbc.driver;

/**
 * Stand-in for the vendor driver's own connection type, tested with instanceof.
 */
public interface OracleConnection extends oracle.jdbc.OracleConnection
{
}
