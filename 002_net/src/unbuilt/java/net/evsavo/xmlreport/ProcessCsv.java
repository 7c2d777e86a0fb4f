package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * CSV output. Each public constructor starts from the field defaults and then lets the csv.*
 * config values replace them.
 */
public class ProcessCsv extends ProcessReport implements ProcessCsvAPI {
    private char cellSeparator = ',';
    private char quoteChar = '"';
    private String newline = "\r\n";
    private boolean trimWhitespace = false;

    /**
     * Constructor.
     *
     * @param is Input stream holding the template.
     */
    public ProcessCsv(InputStream is) throws LicenseException, SetupException {
        super(is);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding the template.
     * @param os Output stream to write the result to.
     */
    public ProcessCsv(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding the template.
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessCsv(InputStream is, InputStream ds, OutputStream fos) throws DataSourceException, LicenseException, SetupException {
        super(is, ds, fos);
        loadSettings();
    }

    /**
     * Used internally to make a copy with a different output stream. Should
     * only be called after the template and data source are all loaded.
     * This should be a copy of source just before process() is called.
     * This allows re-use of the expensive parts - same template and datasource.
     *
     * @param report Document from here is copied.
     * @param os Output stream to write the result to.
     */
    private ProcessCsv(ProcessCsv report, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report, os);
        // Settings come from the source object, not the config, so setter changes made before
        // duplicate() carry into the copy.
        this.cellSeparator = report.cellSeparator;
        this.quoteChar = report.quoteChar;
        this.newline = report.newline;
        this.trimWhitespace= report.trimWhitespace;
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy keeps this object's CSV settings and shares its template and data source,
        // writing to os instead.
        return new ProcessCsv(this, os);
    }

    private void loadSettings() {
        // Separator and quote take the config value only when it trims to exactly one char. A tab
        // or space trims away, so set those with setCellSeparator.
        String s = ReportConfig.getProperty("csv.cell_separator", null);
        if (s != null && s.trim().length() == 1)
            this.cellSeparator= s.trim().charAt(0);
        s = ReportConfig.getProperty("csv.quote_char", null);
        if (s != null && s.trim().length() == 1)
            this.quoteChar = s.trim().charAt(0);
        // Trimming strips real line-break characters, so a value made only of them is ignored and
        // the default "\r\n" stays.
        s = ReportConfig.getProperty("csv.newline", null);
        if (s != null && s.trim().length() > 0)
            this.newline= s.trim();
        // Only "true", in any case, turns trimming on. A missing key keeps the current value.
        this.trimWhitespace = Boolean.valueOf(ReportConfig.getProperty("csv.trim_whitespace", new Boolean(this.trimWhitespace).toString()));
    }

    /**
     * @return Returns the CSV report type.
     */
    public int getReportType() {
        // Fixed type ID for CSV output.
        return 12;
    }

    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    public char getCellSeparator() {
        return cellSeparator;
    }

    public void setCellSeparator(char cellSeparator) {
        this.cellSeparator = cellSeparator;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    public String getNewline() {
        return newline;
    }

    public void setNewline(String newline) {
        this.newline = newline;
    }
}
