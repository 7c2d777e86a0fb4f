/*
 * Fixed connection settings and query text for database tests, kept as static strings; the user,
 * schema and driver names are public.
 */
package dbtest;

import junit.framework.TestCase;

/**
 * Connection settings for tests that require the database to exist.
 */
public class DatabaseTestConfig extends TestCase {
	private static String host = "dbserver.example";
	public static String user = "hr";
	public static String schema = "hr";
	public static String driver = "oracle.jdbc.driver.OracleDriver";
	private static String url = "jdbc:oracle:thin:@//" + host + ":1521/XE";
	private static String query = "select EMPLOYEES.FIRST_NAME from EMPLOYEES";
	private static String allQuery = "select * from EMPLOYEES";
}
