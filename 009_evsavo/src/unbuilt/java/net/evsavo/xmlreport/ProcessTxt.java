package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * Processes a template, loading it with data from a data source, and writes
 * the resulting document as plain text.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {

    /**
     * Create with the template to use.
     *
     * @param template           Source template stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessTxt(InputStream template) throws LicenseException, SetupException {
        // The txt.* properties override the field defaults after the superclass is built.
        super(template);
        canUseExternalBuilder();
    }

    /**
     * Create with the template and output streams to use.
     *
     * @param template           Source template stream.
     * @param output             Resulting output stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessTxt(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
        canUseExternalBuilder();
    }

    /**
     * Create with the data, template and output streams to use.
     *
     * @param dataSource         Datasource to put into the resulting file.
     * @param template           Source template stream.
     * @param output             Resulting output stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessTxt(InputStream dataSource, InputStream template, OutputStream output) throws DataConnectionException, LicenseException, SetupException {
        super(dataSource, template, output);
        canUseExternalBuilder();
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    private ProcessTxt(ProcessTxt other, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Private, so a duplicate is only made through duplicate(). The properties are not read
        // again here.
        super(other, output);
        useMargins = other.useMargins;
        showHeaders = other.showHeaders;
        breakPage = other.breakPage;
        useSoftEoln = other.useSoftEoln;
        font = other.font;
        // The raw point value is copied, so getFontSize on the copy matches the original.
        fontSize = other.fontSize;
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param  output       the stream we are writing the results to
     * @return              the duplicate
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException if we have already run process on the template (or copy).
     */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessTxt(this, output);
    }

    private void canUseExternalBuilder() {
        // When the property is missing, the default is the field's current value, false.
        setUseMargins(Boolean.valueOf(EvsavoReports.getProperty("txt.use_margins", Boolean.toString(useMargins))));
        setShowHeaders(Boolean.valueOf(EvsavoReports.getProperty("txt.show_headers", Boolean.toString(showHeaders))));
        setBreakPage(Boolean.valueOf(EvsavoReports.getProperty("txt.break_page", Boolean.toString(breakPage))));
        setUseSoftEoln(Boolean.valueOf(EvsavoReports.getProperty("txt.use_soft_eoln", Boolean.toString(useSoftEoln))));

        // This runs before the property read, so txt.font_name still overrides "Courier New" on
        // Windows.
        if (SystemWrapper.isWindows())
            font = "Courier New";
        font = EvsavoReports.getProperty("txt.font_name", font);
        final String s = EvsavoReports.getProperty("txt.font_size");
        // The property is in tenths of a point: "240" gives 24 and "245" also gives 24. Missing or
        // empty keeps 24, and non-numeric text throws NumberFormatException from the constructor.
        if ((s != null) && (s.length() > 0))
            fontSize = Integer.parseInt(s) / 10;
    }

    public int getReportType() {
        // TXT reports always report TYP_TXT (4).
        return ProcessReportAPI.TYP_TXT;
    }

    public String getReportTypeString() {
        return "txt";
    }

    /**
     * Return true if this is a page based report (word, pdf, etc.) or false if not (e.g. excel).
     */
    public boolean isPageBasedReport() {
        return true;
    }


    /**
     * Check the data mode: the TXT format does not support embedded data.
     *
     * @param val The data mode flags.
     * @throws IllegalArgumentException if DATA_MODE_EMBED is set.
     */
    public void setEmbededDataMode(int val) {
        // Rejects any value with the DATA_MODE_EMBED bit (16), for example 16 or 20.
        if ((val & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the TXT format does not support embedded data");
    }


    /**
     * Are we using margin positions? The default is false.
     */
    public boolean isUseMargins() {
        return useMargins;
    }

    /**
     * Are we using margin positions? The default is false.
     */
    public void setUseMargins(boolean val) {
        this.useMargins = val;
    }


    /**
     * Are we using soft eoln? The default is true.
     */
    public boolean isUseSoftEoln() {
        return useSoftEoln;
    }

    /**
     * Are we using soft eoln? The default is true.
     */
    public void setUseSoftEoln(boolean val) {
        this.useSoftEoln = val;
    }


    /**
     * Are we showing headers or just body text?
     * The default is false (no headers).
     */
    public boolean isShowHeaders() {
        return this.showHeaders;
    }

    /**
     * Are we showing headers or just body text?
     * The default is false (no headers).
     */
    public void setShowHeaders(boolean val) {
        this.showHeaders = val;
    }

    /**
     * Are we adding in page breaks at the end of each page?
     * The default is false.
     */
    public boolean isBreakPage() {
        return breakPage;
    }


    /**
     * Are we adding in page breaks at the end of each page?
     * The default is false.
     */
    public void setBreakPage(boolean val) {
        this.breakPage = val;
    }

    /**
     * What Font name to return docs in. The default is "Courier New" on Windows
     * and "Courier" elsewhere, unless the txt.font_name property is set.
     *
     * @return Font name used for formatting.
     */
    public String getFont() {
        return font;
    }

    /**
     * Set the Font name to return docs in.
     *
     * @param font Font name used for formatting.
     */
    public void setFont(String font) {
        this.font = font;
    }

    /**
     * Gets the font size to return docs in.
     *
     * @return Font size (in 1/10th of a point, e.g. 240).
     */
    public int getFontSize() {
        // Stored in whole points and returned in tenths, so a stored 24 returns 240.
        return fontSize * 10;
    }

    /**
     * Sets the font size to return docs in.
     *
     * @param size Font size (in 1/10th of a point, e.g. 240).
     */
    public void setFontSize(int size) {
        // Integer division drops the remainder: 245 is stored as 24 and read back as 240. Values
        // below 10 become 0.
        this.fontSize = size / 10;
    }


    //the TXT output ignores the template's font and uses the configured one
    protected String adjustFontName(DocHeader dh, int iFontName) {
        // Every font in the template is replaced by the configured font name.
        return font;
    }


    //the TXT output ignores the template's font size and uses the configured one
    public int adjustFontSize(int fsize) {
        // Every size is replaced by the stored whole-point value, whatever fsize is.
        return fontSize;
    }


    /**
     * Are we using margin positions?
     */
    private boolean useMargins = false;
    /**
     * Are we using soft eoln? The default is true.
     */
    private boolean useSoftEoln = true;
    /**
     * Are we showing headers or just body text?
     */
    private boolean showHeaders = false;
    /**
     * Are we adding in page breaks at the end of each page?
     */
    private boolean breakPage = false;
    /**
     * What Font name to return docs in.
     */
    private String font = "Courier";
    /**
     * Font size to return docs in, in points. The default is 24.
     */
    private int fontSize = 24;
}
