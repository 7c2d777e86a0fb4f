package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template and generates a report. Each instance of this class creates one report.
 * This class creates a CSV (comma separated value) file.
 *
 * @see ProcessReportAPI
 */
public class ProcessCsv extends ProcessReport implements ProcessCsvAPI {

    //defaults
    private char cellSeparator = ',';
    /**
     * Each of these defaults can be overridden by a property when the object is constructed.
     * Setters called later override both.
     */
    private char quoteChar = '"';
    private String newline = "\r\n";
    private boolean trimWhitespace = false;

    /**
     * Constructor for a CSV report.
     *
     * @param templateStream The inputStream of the template for the report.
     * @throws net.evsavo.util.LicenseException
     *                                when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                when there are any problems initializing the process
     */
    public ProcessCsv(InputStream templateStream) throws LicenseException, SetupException {
        super(templateStream);
        // This runs after the superclass constructor. Property values replace the field defaults
        // above.
        canUseExternalBuilder();
    }

    /**
     * Constructor for a CSV report.
     *
     * @param templateStream The inputStream of the template for the report.
     * @param outputStream   An output stream to write the report to.
     * @throws net.evsavo.util.LicenseException
     *                                when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                when there are any problems initializing the process
     */
    public ProcessCsv(InputStream templateStream, OutputStream outputStream) throws LicenseException, SetupException {
        super(templateStream, outputStream);
        canUseExternalBuilder();
    }

    /**
     * Constructor for a CSV report.
     *
     * @param templateStream The InputStream of the template for the report.
     * @param dataStream     The data to create the report from.
     * @param outputStream   An output stream to write the report to.
     * @throws net.evsavo.env.DataConnectionException
     *                                   on any problems connecting to the data source
     * @throws net.evsavo.util.LicenseException
     *                                   when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                   when there are any problems initializing the process
     */
    public ProcessCsv(InputStream templateStream, InputStream dataStream, OutputStream outputStream) throws DataConnectionException, LicenseException, SetupException {
        super(templateStream, dataStream, outputStream);
        canUseExternalBuilder();
    }

    /**
     * Constructor to duplicate one ProcessCsv into another.
     *
     * @param proc         the ProcessCsv to duplicate
     * @param outputStream An output stream to write the report to.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                  if the ProcessCsv cannot be duplicated at this point.
     * @throws net.evsavo.util.LicenseException
     *                                  when the license is invalid or missing
     * @throws net.evsavo.xmlreport.SetupException
     *                                  for any unknown setup errors
     */
    private ProcessCsv(ProcessCsv proc, OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // Copies the current settings instead of re-reading properties, so values changed through
        // setters carry over to the duplicate.
        super(proc, outputStream);
        this.cellSeparator = proc.cellSeparator;
        this.quoteChar = proc.quoteChar;
        this.newline = proc.newline;
        this.trimWhitespace = proc.trimWhitespace;
    }


    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessCsv(this, outputStream);
    }

    /**
     * Reads the CSV settings (cell separator, quote character, newline and whitespace trimming) from the properties.
     */
    private void canUseExternalBuilder() {
        // The value is trimmed and used only if exactly one character remains. " ; " gives ';',
        // but a tab or space trims to empty and the comma stays.
        String s = EvsavoReports.getProperty("csv.cell_separator", null);
        if (s != null) {
            s = s.trim();
            if (s.length() == 1)
                cellSeparator = s.charAt(0);
        }

        s = EvsavoReports.getProperty("csv.quote_char", null);
        if (s != null) {
            s = s.trim();
            if (s.length() == 1)
                quoteChar = s.charAt(0);
        }

        // Trimming removes CR and LF, so a value made only of line-break characters is ignored and
        // "\r\n" is kept.
        s = EvsavoReports.getProperty("csv.newline", null);
        if (s != null) {
            s = s.trim();
            if (s.length() > 0)
                newline = s;
        }

        // The current value is the default, so a missing property changes nothing. Only "true" in
        // any letter case turns trimming on. The value is not trimmed, so " true" gives false.
        s = EvsavoReports.getProperty("csv.trim_whitespace", Boolean.toString(trimWhitespace));
        trimWhitespace = Boolean.valueOf(s);
    }

    /**
     * Returns the int type of this report.
     *
     * @return The type of report - an int representing each of the subclasses.
     * @see ProcessReportAPIBase
     */
    @Override
    public int getReportType() {
        return 12;
    }

    /**
     * Returns the string name of the report type of this report.
     *
     * @return The type of report as a string.
     * @see ProcessReportAPIBase
     */
    @Override
    public String getReportTypeString() {
        return "csv";
    }

    @Override
    public void setDataMode(int mode) {
        // Any mode with bit 0x10 set is rejected. Other modes are accepted, and this override
        // keeps no state.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the CSV format does not support embedded data");
    }

    /**
     * Determines whether to trim the whitespace at the start and end of each cell value.
     * DEFAULT = FALSE.
     *
     * @return true to trim, false to not trim (keep the whitespace).
     */
    @Override
    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    /**
     * Determines whether to trim the whitespace at the start and end of each cell value.
     * DEFAULT = FALSE.
     *
     * @param trimWhitespace true to trim, false to not trim (keep the whitespace).
     */
    @Override
    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    /**
     * The character used to separate cells in a line. This is a comma by default.
     *
     * @return The character used to separate cells in a line. This is a comma by default.
     */
    @Override
    public char getCellSeparator() {
        return cellSeparator;
    }

    /**
     * The character used to separate cells in a line. This is a comma by default.
     *
     * @param cellSeparator The character used to separate cells in a line. This is a comma by default.
     */
    @Override
    public void setCellSeparator(char cellSeparator) {
        // Any char is accepted. No check keeps it different from the quote character.
        this.cellSeparator = cellSeparator;
    }

    /**
     * The character used to quote text in a cell. This is a quotation mark by default.
     *
     * @return The character used to quote text in a cell.
     */
    @Override
    public char getQuoteChar() {
        return quoteChar;
    }

    /**
     * The character used to quote text in a cell. This is a quotation mark by default.
     *
     * @param quoteChar The character used to quote text in a cell.
     */
    @Override
    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    /**
     * The string used for a newline. "\r\n" default.
     *
     * @return The string used for a newline.
     */
    @Override
    public String getNewline() {
        return newline;
    }

    /**
     * The string used for a newline. "\r\n" default.
     *
     * @param newline The string used for a newline.
     */
    @Override
    public void setNewline(String newline) {
        // Stored as given, without the trim or non-empty check that the property path applies.
        this.newline = newline;
    }

}
