package net.evsavo.datasource.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Helper to verify a JDBC connection - any DB with such.
 */
public class VerifyJdbcConnection
{
  /**
   * Usual main. You will have to download the JDBC driver
   * class from the appropriate web site and add to classpath when compiling and running.
   * @param args Command line args, but unused in our case.
   */
  public static void main(String[] args) throws Exception
  {
    String jdbcClass = System.getProperty("jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");  // use proper driver
    String url = System.getProperty("jdbc.url", "jdbc:sqlserver://dbserver.example;DatabaseName=Northwind");  // server, db and login info as appropriate
    String user = System.getProperty("jdbc.user", "sa");  // remove this line for Windows credentials
    String pw = System.getProperty("jdbc.password", "*****");  // remove this line for Windows credentials

    String sql = "SELECT * FROM Employees";  // use a valid select to get a record back.

    // login
    Properties props = new Properties();
    // A null user sends no user or password properties, leaving the login to the driver and URL.
    if (user != null)
    {
      props.put("user", user);
      props.put("password", pw);
    }
    props.put("charSet", "UTF-8");

    // Loading the class runs the driver's static registration with DriverManager. The new instance
    // itself is not used.
    Class.forName(jdbcClass).newInstance();
    Connection dbCon = DriverManager.getConnection(url, props);
    Statement dbStmt = dbCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet rset = dbStmt.executeQuery(sql);
    // Only the first row is fetched. next() returning false means the select matched nothing.
    if (!rset.next())
    {
      System.out.println("select returned 0 rows");
    } else
    {
      System.out.println("select returned 1+ rows");
    }
    // Closed in reverse order of creation.
    rset.close();
    dbStmt.close();
    dbCon.close();
  }
}
