package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * The processor for a CSV report. The API is in the interface ProcessCsvAPI.
 */
public class ProcessCsv extends ProcessReport implements ProcessCsvAPI {
    /**
     * Defaults are comma, double quote, CRLF and no trimming; properties read at construction may
     * override them.
     */
    private char cellSeparator = ',';
    private char quoteChar = '"';
    private String newline = "\r\n";
    private boolean trimWhitespace = false;

    /**
     * The full constructor used to process an xml data input and a Csv template file and output a Csv report.
     *
     * @param xmlData          the xml data input which will be mapped to the CSV template forming the report
     * @param template         the Evsavo CSV template file
     * @param report           an output stream to receive the output report
     * @throws net.evsavo.env.DataConnectionException
     *                      an error occurred reading the data source of the report.
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessCsv(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);
        // Every public constructor reads the property overrides; the copy constructor instead
        // copies the source's settings.
        canUseExternalBuilder();
    }

    /**
     * An abbreviated constructor used to process a template file that contains no data and will output a report.
     *
     * @param template a Evsavo CSV template file
     * @param report   an output stream to receive the output report
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessCsv(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
        canUseExternalBuilder();
    }

    /**
     * An abbreviated constructor used to process a template file that contains no data and will build a schema. The
     * report will not be saved.
     *
     * @param template a Evsavo CSV template file
     * @throws net.evsavo.util.LicenseException
     *          a problem occurred with the license.
     */
    public ProcessCsv(InputStream template) throws LicenseException, SetupException {
        super(template);
        canUseExternalBuilder();
    }

    /**
     * Clone this report (use the same template and data source).
     *
     * @param report           the output stream for the report we are creating
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          you have already used the class to process a report; we do not have a copy of the template to reuse
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    private ProcessCsv(ProcessCsv src, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, report);

        // The copy takes the source's current values, including any changed through setters after
        // construction.
        cellSeparator = src.cellSeparator;
        quoteChar = src.quoteChar;
        newline = src.newline;
        trimWhitespace = src.trimWhitespace;
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessCsv(this, report);
    }

    /**
     * Reads the CSV settings from the EvsavoReports properties.
     */
    private void canUseExternalBuilder() {
        // Separator and quote overrides apply only if exactly one character remains after
        // trimming; " ; " gives ';', while "||" is ignored and the default stays.
        String str = EvsavoReports.getProperty("csv.cell_separator", null);
        if (str != null && str.trim().length() == 1)
            cellSeparator = str.trim().charAt(0);
        str = EvsavoReports.getProperty("csv.quote_char", null);
        if (str != null && str.trim().length() == 1)
            quoteChar = str.trim().charAt(0);
        str = EvsavoReports.getProperty("csv.newline", null);
        // A property holding only whitespace, such as a real CR or LF, is used as given; other
        // non-empty text is trimmed.
        if (str != null && str.length() > 0)
            newline = str.trim().length() > 0 ? str.trim() : str;
        // A missing property keeps the current value; any text other than "true", in any case,
        // gives false.
        str = EvsavoReports.getProperty("csv.trim_whitespace", Boolean.toString(trimWhitespace));
        trimWhitespace = Boolean.valueOf(str);
    }

    @Override
    public int getReportType() {
        return 12;
    }

    @Override
    public String getReportTypeString() {
        return "csv";
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setDataMode(final int mode) {
        // Only bit 0x10 is rejected; all other mode bits are accepted and nothing is stored.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the CSV format does not support embedded data");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTrimWhitespace(final boolean trim) {
        trimWhitespace = trim;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getCellSeparator() {
        return cellSeparator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCellSeparator(final char separator) {
        // No validation; a separator equal to the quote char is stored as given.
        cellSeparator = separator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getQuoteChar() {
        return quoteChar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuoteChar(final char quote) {
        quoteChar = quote;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNewline() {
        return newline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNewline(final String newline) {
        // No check; null or empty is stored as given, unlike the property path, which keeps the
        // default.
        this.newline = newline;
    }

}
