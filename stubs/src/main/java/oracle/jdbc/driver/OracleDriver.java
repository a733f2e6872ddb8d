package oracle.jdbc.driver;

/**
 * Stand-in for the vendor driver under its older name: the same driver as oracle.jdbc.OracleDriver.
 */
public class OracleDriver extends oracle.jdbc.OracleDriver
{
}
