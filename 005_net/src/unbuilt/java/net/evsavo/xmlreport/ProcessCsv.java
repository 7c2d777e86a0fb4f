/*
 * Runs a CSV report through the shared ProcessReport pipeline while holding four CSV output
 * settings: cell separator, quote character, newline string and whitespace trimming. Every public
 * constructor calls the matching superclass constructor and then loadSettings, so property values
 * replace the field defaults. duplicate goes through a private copy constructor that copies the
 * four fields from the source instead of rereading properties, so values changed with the setters
 * carry over to the copy. The data mode setter rejects embedded data.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/** This class fills out a CSV (comma separated value) template generating a CSV report. This
 * inputs a CSV template processes it, and outputs a CSV report.
 * @see BaseTag
 */
public class ProcessCsv extends ProcessReport implements ProcessCsvAPI {

    /** The cell (field) separator. */
    private char cellSeparator = ',';

    /** quote character. */
    private char quoteChar = '"';

    /** The newline string to use. */
    private String newline = "\r\n";

    /** If true, we trim whitespace. */
    private boolean trimWhitespace = false;

    /** This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     * @param inTemplate The template.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    public ProcessCsv(InputStream inTemplate) throws LicenseException, SetupException {
        // Properties are read only after the superclass constructor returns, so they replace the
        // defaults declared on the fields.
        super(inTemplate);
        loadSettings();
    }

    /** This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     * @param inTemplate The template.
     * @param report The output report (ready for writing to). This should be a FileOuputStream or ByteArrayOutputStream.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    public ProcessCsv(InputStream inTemplate, OutputStream report) throws LicenseException, SetupException {
        super(inTemplate, report);
        // Same order as the other constructors: superclass setup first, then the CSV properties.
        loadSettings();
    }

    /** This inputs the template and the data and prepares it for generating the report (but does nothing until you call execute()).
     * @param inTemplate The template.
     * @param inData An XML stream of the data for the report.
     * @param report The output report (ready for writing to). This should be a FileOuputStream or ByteArrayOutputStream.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    public ProcessCsv(InputStream inTemplate, InputStream inData, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(inTemplate, inData, report);
        // Data-stream form; DataConnectionException can only come from the superclass call, as
        // loadSettings reads properties only.
        loadSettings();
    }

    /** This duplciates a report with the same template and data, but to a different output report. This allows one
     * to call ProcessReport.initSetup once, for example on startup, and not re-setup on separate instances.
     * This version has the limitation that it must output the same report type (pdf, docx, etc) as the previous report.
     * @param report the report output (ready for writing to). This should either be a
     * FileOuputStream, ByteArrayOutputStream. This report object is nulled after each report is generated so it can only be used once.
     * @throws AlreadyProcessedException If you try to use the same ProcessReport object twice.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    private ProcessCsv(ProcessCsv pr, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // Settings are copied rather than reloaded, so the duplicate matches the source even after
        // its setters were called.
        super(pr, report);
        cellSeparator = pr.cellSeparator;
        quoteChar = pr.quoteChar;
        newline = pr.newline;
        trimWhitespace = pr.trimWhitespace;
    }

    /** This duplciates a report with the same template and data, but to a different output report. This allows one
     * to call ProcessReport.initSetup once, for example on startup, and not re-setup on separate instances.
     * This version has the limitation that it must output the same report type (pdf, docx, etc) as the previous report.
     * @param report the report output (ready for writing to). This should either be a
     * FileOuputStream, ByteArrayOutputStream. This report object is nulled after each report is generated so it can only be used once.
     * @throws AlreadyProcessedException If you try to use the same ProcessReport object twice.
     * @throws LicenseException If the template has an error.
     * @throws SetupException More information on the error, including error location.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // Each call returns a new instance bound to report and carrying this instance's CSV
        // settings.
        return new ProcessCsv(this, report);
    }

    /** load the system settings. */
    private void loadSettings() {
        // A separator or quote character is taken only when the trimmed property is exactly one
        // character. For example, " ; " sets ';', while ";;" or an empty value keeps the current
        // one.
        String setting = EvsavoReports.getProperty("csv.cell_separator", null);
        if ((setting != null) && (setting.trim().length() == 1))
            cellSeparator = setting.trim().charAt(0);

        setting = EvsavoReports.getProperty("csv.quote_char", null);
        if ((setting != null) && (setting.trim().length() == 1))
            quoteChar = setting.trim().charAt(0);

        // The newline is stored trimmed and is used only when something is left after trimming; a
        // blank value keeps the current string.
        setting = EvsavoReports.getProperty("csv.newline", null);
        if ((setting != null) && (setting.trim().length() > 0))
            newline = setting.trim();

        // The current value is passed as the default, so a missing property keeps it.
        // Boolean.valueOf accepts only "true" in any case, so "yes" or "1" gives false.
        setting = EvsavoReports.getProperty("csv.trim_whitespace", new Boolean(trimWhitespace).toString());
        trimWhitespace = Boolean.valueOf(setting).booleanValue();
    }

    /** @inheritDoc */
    @Override
    public int getReportType() {
        // Fixed type code for CSV output; ProcessDocx returns 8 for its type.
        return 12;
    }

    /** @inheritDoc */
    @Override
    public void setDataMode(int mode) {
        // Only bit 0x10 is checked. Any mode with that bit set throws, and any other mode is
        // accepted without being stored by this override.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the CSV format does not support embedded data");
    }

    /** @inheritDoc */
    @Override
    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    /** @inheritDoc */
    @Override
    public void setTrimWhitespace(boolean trimWhitespace) {
        // Setters store values as given, without the length checks that loadSettings applies to
        // property values.
        this.trimWhitespace = trimWhitespace;
    }

    /** @inheritDoc */
    @Override
    public char getCellSeparator() {
        return cellSeparator;
    }

    /** @inheritDoc */
    @Override
    public void setCellSeparator(char cellSeparator) {
        this.cellSeparator = cellSeparator;
    }

    /** @inheritDoc */
    @Override
    public char getQuoteChar() {
        return quoteChar;
    }

    /** @inheritDoc */
    @Override
    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    /** @inheritDoc */
    @Override
    public String getNewline() {
        return newline;
    }

    /** @inheritDoc */
    @Override
    public void setNewline(String newline) {
        // Unlike loadSettings, no trimming or blank check is done here.
        this.newline = newline;
    }
}
