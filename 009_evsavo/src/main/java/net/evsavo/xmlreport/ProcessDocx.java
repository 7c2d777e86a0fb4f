package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template and generates a report. Each instance of this class creates one report.
 * This class creates a DOCX document.
 *
 */
public class ProcessDocx extends ProcessOpenXml implements ProcessDocxAPI {
    /**
     * Constructor for a Docx document.
     *
     * @param templateStream The inputStream of the template for the report.
     * @throws net.evsavo.util.LicenseException
     *                                when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                when there are any problems initializing the process
     */
    public ProcessDocx(InputStream templateStream) throws LicenseException, SetupException {
        super(templateStream);
    }

    /**
     * Constructor for a Docx document.
     *
     * @param templateStream The inputStream of the template for the report.
     * @param outputStream   An output stream to write the report to.
     * @throws net.evsavo.util.LicenseException
     *                                when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                when there are any problems initializing the process
     */
    public ProcessDocx(InputStream templateStream, OutputStream outputStream) throws LicenseException, SetupException {
        super(templateStream, outputStream);
    }

    /**
     * Constructor for a Docx document.
     *
     * @param templateStream The inputStream of the template for the report.
     * @param dataStream     The data to create the report from.
     * @param outputStream   An output stream to write the report to.
     * @throws net.evsavo.env.DataConnectionException
     *                                   on any problems connecting to the data source
     * @throws net.evsavo.util.LicenseException
     *                                   when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                   when there are any problems initializing the process
     */
    public ProcessDocx(InputStream templateStream, InputStream dataStream, OutputStream outputStream) throws DataConnectionException, LicenseException, SetupException {
        super(templateStream, dataStream, outputStream);
    }

    /**
     * Constructor to duplicate one ProcessDocx into another.
     *
     * @param proc         the ProcessDocx to duplicate
     * @param outputStream An output stream to write the report to.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                  if the ProcessDocx cannot be duplicated at this point.
     * @throws net.evsavo.util.LicenseException
     *                                  when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                  for any unknown setup errors
     */
    private ProcessDocx(ProcessDocx proc, OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // Private, and called only from duplicate, so copies are made through the
        // ProcessReportAPIBase interface.
        super(proc, outputStream);
    }

    /**
     * Constructor for a ProcessDocx.
     *
     * @param proc         A ProcessReport object to create this from.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                  if the ProcessReport cannot be used at this point.
     * @throws net.evsavo.util.LicenseException
     *                                  when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                  for any unknown setup errors
     */
    public ProcessDocx(ProcessReport proc) throws AlreadyProcessedException, LicenseException, SetupException {
        super(proc);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy writes to the given outputStream instead of the original's.
        return new ProcessDocx(this, outputStream);
    }

    /**
     * Returns the int type of this report.
     *
     * @return The type of report - an int representing each of the subclasses.
     * @see ProcessReportAPIBase
     */
    @Override
    public int getReportType() {
        // Each subclass returns its own value. ProcessCsv returns 12, for example.
        return ProcessReportAPI.TYP_DOCX;
    }

    /**
     * Returns the string name of the report type of this report.
     *
     * @return The type of report as a string.
     * @see ProcessReportAPIBase
     */
    @Override
    public String getReportTypeString() {
        // Lower case, like "csv" in ProcessCsv.
        return "docx";
    }

}
