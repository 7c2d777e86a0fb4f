/*
 * Fills a Word template from a data source, either recording the data to a file or replaying an
 * earlier recording in place of a live source. It checks the arguments, opens the template, output
 * and record or playback streams, then drives the report through setup, data processing and
 * completion in that order. In record mode the recorder wraps either an XML source or a SQL Server
 * JDBC source; in playback mode it reads only the record file.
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
 * Calls RecorderDataSource to either record or playback a data source.
 */
public class RunRecorder {

	/**
	 * Arguments: 0 is the template, 1 the output, 2 the mode flag and 3 the record or playback
	 * file; record mode adds a source flag at 4 and that source's arguments after it.
	 */
	public static void main(String[] argv) throws Throwable {
		if (argv.length < 4) {
			// print usage
			System.out.println("usage: RunRecorder template_file output_file [-playback record_file | -record " +
					"record_file [-xml xml_file | -sql sql_server_connection_string username password]]");
			return;
		}

		boolean record;
		if (argv[2].equals("-playback")) {
			if (argv.length != 4) {
				System.out.println("usage: RunRecorder template_file output_file -playback record_file");
				return;
			}

			record = false;
		} else if (argv[2].equals("-record")) {
			// An XML source needs exactly 6 arguments (adding the XML file), and SQL needs exactly
			// 8 (connection string, username, password).
			if (argv.length < 5 ||
					(argv[4].equals("-xml") && argv.length != 6) ||
					(argv[4].equals("-sql") && argv.length != 8)) {
				System.out.println(
						"usage: RunRecorder template_file output_file -record record_file [-xml xml_file | -sql sql_server_connection_string username password]");
				return;
			}

			record = true;
		} else {
			System.out.println("third parameter must be -record or -playback");
			return;
		}

		try {
			ProcessReport.init();

			// Make Template (input) document.
			InputStream fis = new FileInputStream(argv[0]);
			System.out.println("Template: " + (new File(argv[0])).getAbsolutePath());

			OutputStream os = new FileOutputStream(argv[1]);
			System.out.println("  Report: " + (new File(argv[1])).getAbsolutePath());

			// Open the record file for writing, or the playback file for reading.
			RecorderDataSource rds;
			FileInputStream playbackIs = null;
			FileOutputStream recordStream = null;

			if (record) {
				recordStream = new FileOutputStream(argv[3]);
				System.out.println("  Record: " + (new File(argv[3])).getAbsolutePath());
			} else {
				playbackIs = new FileInputStream(argv[3]);
				System.out.println("Playback: " + (new File(argv[3])).getAbsolutePath());
			}

			ProcessReportAPI report = new ProcessWordML(fis, os);

			// Setup runs before the data source is built and before processData.
			report.processSetup();

			if (record) {
				if (argv[4].equals("-xml")) {
					FileInputStream xmlIs = new FileInputStream(argv[5]);
					System.out.println("XML data: " + (new File(argv[5])).getAbsolutePath());
					rds = new RecorderDataSource(new Dom4jDataSource(xmlIs));
				} else {
					String connectionString = "jdbc:sqlserver:" + argv[5];
					System.out.println("Sql Server connection: " + connectionString + "; username=" + argv[6] +
							"; password=****");
					rds = new RecorderDataSource(new JdbcDataSource("com.microsoft.sqlserver.jdbc.SQLServerDriver",
							connectionString, argv[6], argv[7]));
				}
			} else
				rds = new RecorderDataSource(playbackIs);

			// Saving in finally writes whatever was captured even when processData throws; the
			// record stream is not closed here.
			try {
				report.processData(rds, "");
			} finally {
				// save the recording
				if (record)
					rds.save(recordStream);
			}

			// Shut down data source (we are done with it) and process the results
			rds.close();

			// Finish writing the report.
			report.processComplete();

			// Close our handles.
			fis.close();
			os.close();

			System.out.println("Report complete, " + report.getNumPages() + " pages long");
			report.close();
		} catch (Throwable t) {
			// The error is printed and then rethrown, so main still ends with the failure.
			System.err.println("Error: " + t.getMessage());
			t.printStackTrace();
			throw t;
		}
	}


}
