/*
 * Holds static settings for reaching an Oracle database over JDBC with the thin driver: host,
 * user, password, driver class, connection URL and two EMPLOYEES queries.
 */
package app.oracle;

import junit.framework.TestCase;

public class OracleConnectionTest extends TestCase {

  private static String host = "db.example";
  public static String user = "hr";
  public static String password = "<password>";
  public static String driverClass = "oracle.jdbc.driver.OracleDriver";
  /**
   * Built at class load from host, port 1521 and service name XE, giving
   * jdbc:oracle:thin:@//db.example:1521/XE.
   */
  private static String url = "jdbc:oracle:thin:@//" + host + ":1521/" + "XE";
  private static String firstNameQuery = "select FIRST_NAME from EMPLOYEES";
  private static String allEmployeesQuery = "select * from EMPLOYEES";
}
