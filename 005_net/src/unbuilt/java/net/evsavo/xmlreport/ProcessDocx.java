/*
 * Runs a DOCX report by handing all template and data work to OpenXmlReport; this class adds only
 * its report type code and a duplicate that keeps the output type. Each public constructor
 * forwards its arguments unchanged. duplicate goes through a private copy constructor, so the new
 * instance is built from this one's setup rather than from a fresh template.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/** This class fills out a Docx template generating a Docx report. This
 * inputs a Docx template processes it, and outputs a Docx report.
 *
 * @see BaseTag
 */
public class ProcessDocx extends OpenXmlReport implements ProcessDocxAPI {

    /**
     * This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     *
     * @param inTemplate This data can be an InputStream or a byte array (ByteArrayInputStream).
     * @throws SetupException If the template has a processing error, like a bad XPath.
     * @throws LicenseException If the template has an error.
     */
    public ProcessDocx(InputStream inTemplate) throws LicenseException, SetupException {
        // Unlike ProcessCsv, no settings are loaded here; all setup happens in OpenXmlReport.
        super(inTemplate);
    }

    /**
     * This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     *
     * @param inTemplate This data can be an InputStream or a byte array (ByteArrayInputStream).
     * @param report     The output report (ready for writing to). This should be a FileOuputStream or ByteArrayOutputStream.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    public ProcessDocx(InputStream inTemplate, OutputStream report) throws LicenseException, SetupException {
        // The two-argument form fixes the output stream at construction, while the one-argument
        // form leaves it unset here.
        super(inTemplate, report);
    }

    /**
     * This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     *
     * @param inTemplate A DOCX template. The template can be an InputStream or a byte array (ByteArrayInputStream).
     * @param inData     An XML stream of the data for the report.
     * @param report     The output report (ready for writing to). This should be a FileOuputStream or ByteArrayOutputStream.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    public ProcessDocx(InputStream inTemplate, InputStream inData, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        // The three-argument form also takes the XML data stream and can throw
        // DataConnectionException from the superclass.
        super(inTemplate, inData, report);
    }

    /**
     * This duplciates a report with the same template and data, but to a different output report. This allows one
     * to call ProcessReport.initSetup once, for example on startup, and not re-setup on separate instances.
     * This version has the limitation that it must output the same report type (pdf, docx, etc) as the previous report.
     *
     * @param report the report output (ready for writing to). This should either be a
     *               FileOuputStream, ByteArrayOutputStream. This report object is nulled after each report is generated so it can only be used once.
     * @throws AlreadyProcessedException If you try to use the same ProcessReport object twice.
     * @throws LicenseException          If the template has an error.
     * @throws SetupException            More information on the error, including error location.
     */
    private ProcessDocx(ProcessDocx pr, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // Only the superclass copy is needed because this class keeps no fields of its own.
        super(pr, report);
    }

    /**
     * This duplciates a report with the same template and data, but to a different output report. This allows one
     * to call ProcessReport.initSetup once, for example on startup, and not re-setup on separate instances.
     * This version has the limitation that it must output the same report type (pdf, docx, etc) as the previous report.
     *
     * @param report the report output (ready for writing to). This should either be a
     *               FileOuputStream, ByteArrayOutputStream. This report object is nulled after each report is generated so it can only be used once.
     * @throws AlreadyProcessedException If you try to use the same ProcessReport object twice.
     * @throws LicenseException          If the template has an error.
     * @throws SetupException            More information on the error, including error location.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // The result is always a ProcessDocx, so a duplicate keeps writing DOCX output.
        return new ProcessDocx(this, report);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportType() {
        // Fixed type code for DOCX output; ProcessCsv returns 12 for CSV.
        return 8;
    }

}
