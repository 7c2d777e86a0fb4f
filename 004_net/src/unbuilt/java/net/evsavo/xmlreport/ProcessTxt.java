package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocumentModel;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * Processes a template and its data to create a TXT report.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {
    /**
     * These defaults hold until loadSettings replaces them from the txt.* properties, which every
     * public constructor does.
     */
    private boolean useMargins = false;
    private boolean showHeaders = false;
    private boolean breakPage = false;
    private boolean useSoftEoln = true;
    private String font = "Courier";
    /**
     * Integer division drops the last digit, so a size of 245 is kept as 24 and read back as 240.
     */
    private int fontSize = 24; // the font size divided by 10

    /**
     * simple constructor
     *
     * @param template    the template document.
     * @param dataElement Our report is written to this Output Stream.
     */
    public ProcessTxt(InputStream template, OutputStream dataElement) throws LicenseException, SetupException {
        super(template, dataElement);
        // This runs after super so that the configured properties override the field defaults.
        loadSettings();
    }

    /**
     * simple constructor
     *
     * @param template       the template document.
     * @param dataElement    the data for the report.
     * @param outputDocument Our report is written to this Output Stream.
     */
    public ProcessTxt(InputStream template, InputStream dataElement, OutputStream outputDocument) throws DataSourceException, LicenseException, SetupException {
        super(template, dataElement, outputDocument);
        loadSettings();
    }

    /**
     * Constructor
     *
     * @param template the template document.
     */
    public ProcessTxt(InputStream template) throws LicenseException, SetupException {
        super(template);
        loadSettings();
    }

    /**
     * Constructor - duplicate
     */
    private ProcessTxt(ProcessTxt one, OutputStream docs) throws AlreadyProcessedException, LicenseException, SetupException {
        super(one, docs);
        // Takes these settings from the source run instead of re-reading the properties, so values
        // changed through the setters carry over to the duplicate.
        this.useMargins = one.useMargins;
        this.showHeaders = one.showHeaders;
        this.breakPage = one.breakPage;
        this.useSoftEoln = one.useSoftEoln;

        this.font = one.font;
        this.fontSize = one.fontSize;
    }

    /**
     * Creates another run of the report that writes its output into a different document.
     *
     * @param outputDocument Our report is written to this Output Stream
     * @return a ProcessReport object that can be used to create a report.
     * @throws AlreadyProcessedException
     *          The source ProcessReport has already created a report.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputDocument) throws AlreadyProcessedException, LicenseException, SetupException {
        // The super constructor of the copy is where AlreadyProcessedException can come from.
        return new ProcessTxt(this, outputDocument);
    }

    /**
     * Load the TXT settings from the configured properties. Called by constructors.
     */
    private void loadSettings() {
        // Each property falls back to the current field value as text. Boolean.valueOf returns
        // true only for "true", ignoring case, and false for any other text.
        this.setUseMargins(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("txt.use_margins", new Boolean(useMargins).toString())));
        this.setShowHeaders(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("txt.show_headers", new Boolean(showHeaders).toString())));
        this.setBreakPage(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("txt.break_page", new Boolean(breakPage).toString())));
        this.setUseSoftEoln(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("txt.use_soft_eoln", new Boolean(useSoftEoln).toString())));

        // The Windows default is set before the property lookup, so a configured txt.font_name
        // still wins on every platform.
        if (SystemWrapper.isWindows())
            font = "Courier New";

        font = LocaleUtil.getPropertyOrDefault("txt.font_name", font);

        // An absent or empty txt.font_size keeps the default. A non-numeric value throws
        // NumberFormatException out of the constructor. The value uses the same units as
        // setFontSize, so "120" is stored as 12.
        String text = LocaleUtil.getProperty("txt.font_size");
        if (text != null && text.length() > 0)
            fontSize = Integer.parseInt(text) / 10;
    }

    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType() {
        // This is a fixed type code for TXT output; each of these report classes returns a
        // different one.
        return 4;
    }

    /**
     * Returns true if margins are used (false by default).
     *
     * @return true if margins are used.
     */
    public boolean isUseMargins() {
        return useMargins;
    }

    /**
     * Sets whether margins are used.
     */
    public void setUseMargins(boolean set) {
        this.useMargins = set;
    }

    /**
     * Returns true if line breaks are treated as soft line breaks (true by default).
     *
     * @return true if line breaks are treated as soft line breaks.
     */
    public boolean isUseSoftEoln() {
        return useSoftEoln;
    }

    /**
     * Sets whether line breaks are treated as soft line breaks.
     *
     * @param set true for soft line breaks, false for hard ones.
     */
    public void setUseSoftEoln(boolean set) {
        this.useSoftEoln = set;
    }

    /**
     * Returns true if headers are shown (false by default).
     *
     * @return true if headers are shown.
     */
    public boolean isShowHeaders() {
        return showHeaders;
    }

    /**
     * Sets whether headers are shown.
     */
    public void setShowHeaders(boolean set) {
        this.showHeaders = set;
    }

    /**
     * Return true if page breaks will be in the report. It is off by default.
     *
     * @return true if page breaks will be in the report.
     */
    public boolean isBreakPage() {
        return breakPage;
    }

    /**
     * Set whether page breaks will be in the report.
     *
     * @param set whether page breaks will be in the report.
     */
    public void setBreakPage(boolean set) {
        this.breakPage = set;
    }

    /**
     * Returns the name of the font being exported (Courier default, Courier New on Windows).
     *
     * @return the name of the font being exported.
     */
    public String getFont() {
        return font;
    }

    /**
     * Sets the name of the font being exported.
     *
     * @param set the name of the font being exported.
     */
    public void setFont(String set) {
        this.font = set;
    }

    /**
     * Returns the size of the font being exported (240 by default).
     *
     * @return the size of the font being exported.
     */
    public int getFontSize() {
        // This always returns a multiple of 10, because the low digit was dropped when the size
        // was stored.
        return fontSize * 10;
    }

    /**
     * Sets the size of the font being exported. It is stored divided by 10.
     *
     * @param set the size of the font being exported.
     */
    public void setFontSize(int set) {
        // Division truncates toward zero. For example, 125 is stored as 12, and getFontSize then
        // returns 120.
        this.fontSize = set / 10;
    }

    /**
     * Returns the font name to use in the report; always the font set for this report.
     *
     * @return the font name to use.
     */
    protected String adjustFontName(DocumentModel document, int code) {
        // The document and code are ignored, so every run of text in the report gets the same
        // font.
        return this.font;
    }

    /**
     * Returns the font size to use in the report; always the stored font size.
     *
     * @param fontSize size of font used in the document.
     * @return the font size to use.
     */
    protected int adjustFontSize(int fontSize) {
        // The parameter shadows the field, so this.fontSize is needed here. It returns the stored
        // value, such as 24 for the default of 240, whatever size the document used.
        return this.fontSize;
    }
}
