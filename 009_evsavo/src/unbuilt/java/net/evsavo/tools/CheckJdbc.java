/*
 * Command-line check that a JDBC driver class can be loaded and a connection opened with the given
 * URL and an optional user name and password, printing the outcome of each step. A loading failure
 * prints the JVM class path split into entries; any other failure prints the error and its stack
 * trace.
 */
package net.evsavo.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import net.evsavo.xmlreport.ProcessReport;

/**
 * Sample to verify your JDBC connection, to help diagnose and debuging issues.
 */
public class CheckJdbc {
	/**
	 * Text to verify your JDBC connection, to help diagnose and debuging issues.
	 * @param args command line arguments.
	 */
	public static void main(String [] args) {
		if ((args.length == 1) && (args[0].equals("-?") || args[0].equals("/?"))) {
			System.out.println("usage: CheckJdbc jdbc_class database_name [username password]");
			System.out.println("Sql Server: com.microsoft.jdbc.sqlserver.SQLServerDriver jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=database_name username password");
			System.out.println("            jars: msbase.jar, mssqlserver.jar, msutil.jar");
			System.out.println("Oracle: oracle.jdbc.driver.OracleDriver jdbc:oracle:driver_type:[username/password]@database_name");
			System.out.println("            jars: classes12.zip [, orai18n.jar]");
			return;
		}
		// Only 2 or 4 arguments are accepted: driver class and URL, optionally followed by user
		// name and password. Three arguments land here.
		if (!((args.length == 2) || (4 == args.length))) {
			System.err.println("usage: CheckJdbc jdbc_class database_name [username password]");
			System.err.println("       CheckJdbc -?");
			return;
		}

		Connection con = null;
		System.out.println("Running CheckJdbc, Evsavo Reports version " + ProcessReport.getVersion());
		System.out.println("JDBC classpath: " + args[0]);
		System.out.println("Database: " + args[1]);
		if (args.length == 4) {
			System.out.println("username: " + args[2]);
			// The password is never echoed; only a fixed mask is printed.
			System.out.println("password: " + "********");
		}

		try {
			try {
				Class.forName(args[0]);
			} catch (ClassNotFoundException e) {
				System.err.println("class " + args[0] + " not found");
				// Rethrown so that the outer handler also lists the class path.
				throw e;
			}
			System.out.println("class " + args[0] + " successfully found!");

            // create an instance of the class
            Class.forName(args[0]).newInstance();
			// With two arguments only the URL is used, so any credentials must be inside the URL
			// itself.
			if (args.length == 2)
				con = DriverManager.getConnection(args[1]);
			else
				con = DriverManager.getConnection(args[1], args[2], args[3]);
			System.out.println("database " + args[1] + " successfully opened!");
			
			con.close();
		} catch (ClassNotFoundException e) {
			System.err.println("ClassNotFoundException on " + e.getMessage());
			System.err.println("System classpath (is your jdbc driver there?):");
		    String classpath = System.getProperty("java.class.path");
		    int end;
			// Splits on ';' only. For example, "a.jar;b.jar" prints two lines, while a path joined
			// with any other separator prints as a single line.
			for (int start = 0; start < classpath.length(); start = end + 1) {
				end = classpath.indexOf(';', start);
				if (end == -1)
					end = classpath.length();
				String subcp = classpath.substring(start, end);
				System.err.println("     " + subcp);
			}
			e.printStackTrace();
			return;
		} catch (Exception e) {
			System.err.println("Error accessing the database " + e.getMessage());
			e.printStackTrace();
			return;
		}

		// Reached only when the connection opened and closed without an exception; every failure
		// path returns earlier.
		System.out.println("All database test operations successful!");
	}
}
