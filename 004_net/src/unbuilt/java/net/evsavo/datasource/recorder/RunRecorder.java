/*
 * Command-line entry that renders a WordML report from a template, either recording the data it
 * reads to a file or replaying data from such a file. In record mode, RecorderDataSource wraps a
 * real source, which is an XML file or a SQL Server connection. In playback mode,
 * RecorderDataSource reads the record file instead. The report processor runs setup, data
 * processing and completion in that order, and the recording is saved even when processing throws.
 */
package net.evsavo.datasource.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jdbc.JdbcDataSource;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ProcessWordML;

/**
 * usage for recording/playback
 *
 */
public class RunRecorder {
    public static void main(String[] args) throws Throwable {

        // Both modes need at least four arguments: template, output, mode flag and record file.
        if (args.length < 4)
        {
            System.out.println("usage: RunRecorder template_file output_file [-playback record_file | -record record_file [-xml xml_file | -sql sql_server_connection_string username password]]");
            return;
        }

        boolean reocrding;
        if (args[2].equals("-playback")) {
            reocrding = false;
            if (args.length != 4) {
                System.out.println("usage: RunRecorder template_file output_file -playback record_file");
                return;
            }
        } else if (args[2].equals("-record")) {
            reocrding = true;
            // Beyond the fifth argument, -xml requires exactly six arguments in all and -sql
            // exactly eight.
            if (args.length < 5 || (args[4].equals("-xml") && args.length != 6) || (args[4].equals("-sql") && args.length != 8)) {
                System.out.println("usage: RunRecorder template_file output_file -record record_file [-xml xml_file | -sql sql_server_connection_string username password]");
                return;
            }
        } else {
            System.out.println("third parameter must be -record or -playback");
            return;
        }

        try {
            ProcessReport.init();

            InputStream template = new FileInputStream(args[0]);
            System.out.println("Template: " + new File(args[0]).getAbsolutePath());

            OutputStream output = new FileOutputStream(args[1]);
            System.out.println("  Report: " + new File(args[1]).getAbsolutePath());

            // Only one of these is opened, depending on the mode; the other stays null.
            FileInputStream recIn;
            FileOutputStream recOut;
            if (reocrding) {
                recIn = null;
                recOut = new FileOutputStream(args[3]);
                System.out.println("  Record: " + new File(args[3]).getAbsolutePath());
            } else {
                recOut = null;
                recIn = new FileInputStream(args[3]);
                System.out.println("Playback: " + new File(args[3]).getAbsolutePath());

            }

            ProcessReportAPI prep = new ProcessWordML(template, output);
            // processSetup must come before processData, and processComplete runs only after the
            // data source is closed.
            prep.processSetup();

            RecorderDataSource dataSource;
            if (reocrding) {
                if (args[4].equals("-xml")) {
                    FileInputStream data = new FileInputStream(args[5]);
                    System.out.println("XML data: " + new File(args[5]).getAbsolutePath());
                    dataSource = new RecorderDataSource(new Dom4jDataSource(data));
                } else {
                    // The JDBC URL is this prefix followed by args[5]; the password is masked in
                    // the log line.
                    String connStr = "jdbc:sqlserver:" + args[5];
                    System.out.println("Sql Server connection: " + connStr  + "; username=" + args[6] + "; password=****");
                    dataSource = new RecorderDataSource(new JdbcDataSource("com.microsoft.sqlserver.jdbc.SQLServerDriver", connStr, args[6], args[7]));
                }
            }
            else {
                dataSource = new RecorderDataSource(recIn);
            }

            try {
                prep.processData(dataSource, "");
            } finally {
                if (reocrding) {
                    dataSource.save(recOut);
                }
            }
            dataSource.close();

            prep.processComplete();

            template.close();
            output.close();

            System.out.println("Report complete, " + prep.getNumPages() + " pages long");
            prep.close();
        } catch (Throwable e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            // After the message and stack trace are printed, the error is rethrown so main ends
            // with the exception.
            throw e;
        }

    }

}
