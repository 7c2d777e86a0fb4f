package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.FormatException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * The user-callable point of running a report to HTML.<br>
 * <p>
 * For details on each method, see the ProcessHtmlAPI interface docs.
 * <p>
 * <h2>Details on supported HTML</h2>
 * Set the HTML spec with setSpec (HTML_2 through XHTML). HTML_2 cannot be used
 * with css and XHTML requires css.
 * <p>
 * <h2>CSS styles</h2>
 * The report engine can generate styles or use an existing style sheet.
 */

public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI {

    /**
     * Valid range is HTML_2..XHTML (1..10). The spec and css type are checked together only in
     * process(), because either can be set first.
     */
    private int spec = HTML_4_1;
    private int cssType = CSS_INCLUDE;
    private String cssFilename = "";
    private OutputStream cssStream = null;
    private boolean fullFile = true;
    private String filePath = null;
    private String htmlPath = null;
    private String filePrefix = null;
    /**
     * Filled either by addImageName(s) or alongside setImagePath, never both; see the guards in
     * those methods.
     */
    private ArrayList imageNames = new ArrayList();

    /**
     * Constructor for a report engine upon a template.
     *
     * @param template the stream to read the template file from.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessHtml(InputStream template) throws LicenseException, SetupException {
        // applyConfig runs after super so that config values replace the field defaults; a bad
        // value makes the constructor throw.
        super(template);
        applyConfig();
    }

    /**
     * Constructor for a report engine upon a template writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param output     the stream to write the formatted output to.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessHtml(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
        applyConfig();
    }

    /**
     * Constructor for a report engine upon a template reading from the specified
     * XML data stream and, writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param input the stream to read the "live" data from.
     * @param output     the stream to write the formatted output to.
     * @throws IllegalArgumentException An illegal combination of fields and their values was passed in.
     * @throws DataSourceException      Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @throws LicenseException         If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException           A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessHtml(InputStream template, InputStream input, OutputStream output) throws IllegalArgumentException, DataSourceException, LicenseException, SetupException {
        super(template, input, output);
        applyConfig();
    }

    /** Internal constructor used by duplicate. */
    private ProcessHtml(ProcessHtml from, OutputStream output, OutputStream cssOut) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy takes the css stream passed in, not the source's, so two reports never write
        // css to the same stream.
        super(from, output);
        spec = from.spec;
        cssType = from.cssType;
        cssFilename = from.cssFilename;
        cssStream = cssOut;
        fullFile = from.fullFile;
        filePath = from.filePath;
        htmlPath = from.htmlPath;
        filePrefix = from.filePrefix;

        DebugTrap.check(from.imageNames.size() > 0);
        // A new list, so images added to the copy do not appear in the source's list.
        imageNames = new ArrayList(from.imageNames);
    }

    /**
     * Creates a copy of this report that writes to new output streams, ready for new data.
     * @param output the destination when we get the resulting report file
     * @param cssOut output file for css - used if you ask for a separate css file
     * May be null.
     * @return The new report, in the data processing stage - ready for new data.
     */
    public ProcessHtmlAPI duplicate(OutputStream output, OutputStream cssOut) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, output, cssOut);
    }

    /** {@inheritDoc} */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // No css stream is passed, so a CSS_SEPARATE source yields a copy whose css stream is
        // null.
        return new ProcessHtml(this, output, null);
    }

    /** Load all settings from the config file. */
    private void applyConfig() {
        // Goes through setSpec, so an out-of-range number throws IllegalArgumentException and a
        // non-number throws NumberFormatException. The current field value is the default when the
        // key is absent.
        setSpec(Integer.parseInt(LocaleUtil.getPropertyOrDefault("html.html_type", Integer.toString(spec))));
        // Boolean.valueOf gives true only for "true" in any case; any other configured text gives
        // false.
        setFullFile(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("html.full_file", new Boolean(fullFile).toString())).booleanValue());
    }

    /**
     * Process a report on a template. Checks that the html spec and css type
     * can be used together first.
     *
     * @exception IllegalArgumentException HTML_2 with css, or XHTML without css.
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, FormatException {
        // Checked before super.process so an invalid spec/css pairing fails before any template or
        // data work starts.
        if (spec == HTML_2 && cssType != CSS_NO)
            throw new IllegalArgumentException("HTML_2 does not support css");
        if (spec == XHTML && cssType == CSS_NO)
            throw new IllegalArgumentException("XHTML requires css");
        super.process();
    }

    /**
     * Helper - returns true if spec is to microsoft's quirks (ie, IE).
     * @return true if spec is to microsoft's quirks (ie, IE).
     */
    public boolean isIE() {
        // Only IE5, IE5_5 and IE6 count; DHTML and the other specs return false.
        return (spec == IE5 || spec == IE5_5 || spec == IE6);
    }

    /**
     * Helper - returns true if spec is to netscape's quirks.
     * @return true if spec is to netscape's quirks.
     */
    public boolean isNetscape() {
        return (spec == NN4 || spec == NN6_1);
    }

    /**
     * Helper - returns true if spec is to opera's quirks.
     * @return true if spec is to opera's quirks.
     */
    public boolean isOpera() {
        return (spec == OP5);
    }

    /** {@inheritDoc} */
    public int getReportType() {
        return TYP_HTML;
    }

    /** {@inheritDoc} */
    public void addImageName(HtmlImage img) {
        // Once setImagePath has stored a non-null file path, images can no longer be added.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.add(img);
    }

    public void addImageNames(ArrayList names) {
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.addAll(names);
    }

    /**
     * setImagePath(null, ...) leaves filePath null, so addImageName stays allowed afterwards.
     */
    public void setImagePath(String filePath, String htmlPath, String filePrefix) {
        if (imageNames.size() > 0)
            throw new IllegalArgumentException("addImageName(s) already called");
        this.filePath = (filePath == null ? null : trimTrailingSeparators(filePath));
        this.htmlPath = (htmlPath == null ? null : trimTrailingSeparators(htmlPath));
        // A null prefix is stored as "" so callers can concatenate it without a null check.
        this.filePrefix = (filePrefix == null ? "" : filePrefix);
    }

    /**
     * Strips trailing '/' and '\' but always keeps the first character. Examples:
     * "C:\temp\mytest\\" -> "C:\temp\mytest", "/test/" -> "/test", "/" stays "/", "" stays "".
     */
    private String trimTrailingSeparators(String s) {
        int i;
        for (i = s.length() - 1; i > 0; i--) {
            if (s.charAt(i) != '/' && s.charAt(i) != '\\')
                break;
        }

        return s.substring(0, i + 1);
    }

    /** {@inheritDoc} */
    public String getFilePath() {
        return filePath;
    }

    /** {@inheritDoc} */
    public String getHtmlPath() {
        return htmlPath;
    }

    /** {@inheritDoc} */
    public String getFilePrefix() {
        return filePrefix;
    }

    /** {@inheritDoc} */
    public ArrayList getImageNames() {
        // Returns the live list, not a copy.
        return imageNames;
    }

    /** {@inheritDoc} */
    public void setFullFile(boolean fullFile) {
        this.fullFile = fullFile;
    }

    /** {@inheritDoc} */
    public boolean isFullFile() {
        return fullFile;
    }

    /** {@inheritDoc} */
    public void setCss(int cssType, OutputStream cssOut, String cssFilename) throws IllegalArgumentException {
        // Type must lie in CSS_NO..CSS_EXISTS (1..4).
        if (cssType < CSS_NO || CSS_EXISTS < cssType)
            throw new IllegalArgumentException("Unknown css type: " + cssType);
        if (cssType != CSS_SEPARATE && (cssOut != null))
            throw new IllegalArgumentException("Stream passed in for css");
        if (cssType == CSS_SEPARATE && (cssOut == null))
            throw new IllegalArgumentException("No stream passed in for css");
        if ((cssType == CSS_SEPARATE || cssType == CSS_EXISTS) && ((cssFilename == null) || (cssFilename.length() == 0)))
            throw new IllegalArgumentException("No css filename passed in");
        // For CSS_NO and CSS_INCLUDE even an empty filename is rejected; it must be null.
        if ((cssType != CSS_SEPARATE && cssType != CSS_EXISTS) && (cssFilename != null))
            throw new IllegalArgumentException("css filename passed in - but not used");

        this.cssType = cssType;
        this.cssStream = cssOut;
        // Null is stored as "" so getCssFilename never returns null.
        if (cssFilename == null)
            this.cssFilename = "";
        else
            this.cssFilename = cssFilename;;
    }

    /** {@inheritDoc} */
    public int getCssType() {
        return cssType;
    }

    /** {@inheritDoc} */
    public String getCssFilename() {
        return cssFilename;
    }

    /** {@inheritDoc} */
    public OutputStream getCssStream() {
        return cssStream;
    }

    /** {@inheritDoc} */
    public void setSpec(int spec) throws IllegalArgumentException {
        // Accepts 1..10; on rejection the previous spec is kept.
        if (spec < HTML_2 || spec > XHTML)
            throw new IllegalArgumentException("Unknown html spec: " + spec);
        else
            this.spec = spec;
    }

    /** {@inheritDoc} */
    public int getSpec() {
        return spec;
    }
}
