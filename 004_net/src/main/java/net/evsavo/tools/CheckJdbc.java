package net.evsavo.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import net.evsavo.xmlreport.ProcessReport;

/**
 * This routine is a simple and generic JDBC diagnostic program. A database, username, and password (if needed) and
 * a JDBC class are passed in, and we print out any errors we get accessing the JDBC database with that class string.
 *
 */

public class CheckJdbc {
    /**
     * Main entry point to CheckJdbc.
     *
     * @param args Java style command line arguments. See the function description which will be shown if they are wrong.
     */
    public static void main(String[] args) {
        if (args.length == 1 && (args[0].equals("-?") || args[0].equals("/?"))) {
            System.out.println("usage: CheckJdbc jdbc_class database_name [username password]");
            System.out.println("Sql Server: com.microsoft.jdbc.sqlserver.SQLServerDriver jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=database_name username password");
            System.out.println("            jars: msbase.jar, mssqlserver.jar, msutil.jar");
            System.out.println("Oracle: oracle.jdbc.driver.OracleDriver jdbc:oracle:driver_type:[username/password]@database_name");
            System.out.println("            jars: classes12.zip [, orai18n.jar]");
            return;
        }

        // Only 2 or 4 arguments are accepted, so a password is never given without a username.
        if (args.length != 2 && 4 != args.length) {
            System.err.println("usage: CheckJdbc jdbc_class database_name [username password]");
            System.err.println("       CheckJdbc -?");
            return;
        }
        System.out.println("Running CheckJdbc, Acme Docs version " + ProcessReport.getVersion());

        System.out.println("JDBC classpath: " + args[0]);
        System.out.println("Database: " + args[1]);
        if (args.length == 4) {
            System.out.println("username: " + args[2]);
            System.out.println("password: " + args[3]);
        }


        Connection con;

        // Loading the driver class lets DriverManager find the driver. getConnection is only
        // reached after the load succeeds.
        try {
            try {
                // Load the JDBC driver
                Class.forName(args[0]);
            } catch (ClassNotFoundException e) {
                System.err.println("class " + args[0] + " not found");
                // Rethrown after the short message so the outer handler also prints the classpath
                // entries and the stack trace.
                throw e;
            }
            System.out.println("class " + args[0] + " successfully found!");


            // The class is already loaded above; also create an instance of the driver.
            (Class.forName(args[0])).newInstance();

            // Get a Connection
            if (args.length == 2)
                con = DriverManager.getConnection(args[1]);
            else
                con = DriverManager.getConnection(args[1], args[2], args[3]);
            System.out.println("database " + args[1] + " successfully opened!");

            con.close();
        } catch (java.lang.ClassNotFoundException e) {
            System.err.println("ClassNotFoundException on " + e.getMessage());
            System.err.println("System classpath (is your jdbc driver there?):");
            String s = System.getProperty("java.class.path");
            int i = 0;
            // Splits the classpath on ';' and prints one entry per line, so "a.jar;b.jar" prints
            // a.jar and then b.jar. A trailing separator adds no empty line.
            while (i < s.length()) {
                int j = s.indexOf(';', i);
                if (j == -1) j = s.length();
                System.err.println("     " + s.substring(i, j));
                i = j + 1;
            }
            e.printStackTrace();
            return;
        } catch (Exception e) {
            // Failures only print to stderr. main still returns normally rather than exiting with
            // an error status.
            System.err.println("Error accessing the database " + e.getMessage());
            e.printStackTrace();
            return;
        }
        System.out.println("All database test operations successful!");
    }
}
