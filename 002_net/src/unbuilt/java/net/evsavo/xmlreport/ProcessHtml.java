package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * HTML output. spec and cssType are checked against each other only in process(), so the setters
 * may leave a mismatched pair until then.
 */
public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI {
    // html spec, 1 (HTML 2) to 10 (XHTML)
    private int spec = 2;
    // css type, 1 (no stylesheet) to 4
    private int cssType = 2;

    private String cssFilename = "";
    private OutputStream cssStream = null;

    private boolean fullFile = true;
    private String filePath = null;
    private String htmlPath = null;
    private String filePrefix = null;
    /**
     * Images added here and a path set by setImagePath exclude each other. Whichever comes first
     * makes the other throw.
     */
    private ArrayList imageNames = new ArrayList();

    /**
     * Constructor.
     *
     * @param is Input stream holding an HTML template(s).
     */
    public ProcessHtml(InputStream is) throws LicenseException, SetupException {
        super(is);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding an HTML template(s).
     * @param os Output stream to write the result to.
     */
    public ProcessHtml(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding an HTML template(s).
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessHtml(InputStream is, InputStream ds, OutputStream fos) throws IllegalArgumentException, DataSourceException, LicenseException, SetupException {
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
     * @param os     Output stream to write the result to.
     * @param css    Output stream to write the stylesheet to.
     */
    private ProcessHtml(ProcessHtml report, OutputStream os, OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report, os);
        this.spec = report.spec;
        this.cssType = report.cssType;
        this.cssFilename = report.cssFilename;
        // The stylesheet stream is not taken from the source. The one-argument duplicate passes
        // null, so a copy using cssType 3 needs the two-argument form.
        this.cssStream = css;
        this.fullFile = report.fullFile;
        this.filePath = report.filePath;
        this.htmlPath = report.htmlPath;
        this.filePrefix = report.filePrefix;
        TraceException.traceIf(report.imageNames.size() > 0);
        // The copy gets its own list holding the same image objects, so adding to it leaves the
        // source list unchanged.
        this.imageNames = new ArrayList(report.imageNames);
    }

    /**
     * Used internally to make a copy with a different output stream. Should
     * only be called after the template and data source are all loaded.
     * This should be a copy of source just before process() is called.
     * This allows re-use of the expensive parts - same template and datasource.
     *
     * @param os Output stream to write the result to.
     */
    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, os, null);
    }

    public ProcessHtmlAPI duplicate(OutputStream os, OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, os, css);
    }

    private void loadSettings() {
        // Goes through setSpec, so a config value outside 1 to 10 throws IllegalArgumentException
        // from the constructor, and a non-numeric one throws NumberFormatException.
        setSpec(Integer.parseInt(ReportConfig.getProperty("html.html_type", Integer.toString(this.spec))));
        // Only "true", in any case, keeps a full file. A missing key keeps the current value.
        setFullFile(Boolean.valueOf(ReportConfig.getProperty("html.full_file", new Boolean(this.fullFile).toString())));
    }

    /**
     * Checks that the html spec and the css type fit together, then runs the report.
     *
     * @throws IllegalArgumentException If HTML 2 is used with css or XHTML without css.
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, OutputLimitationException {
        // Spec 1 allows only cssType 1, and spec 10 refuses cssType 1. Both checks run before
        // super.process().
        if ((this.spec == 1) && (this.cssType != 1))
            throw new IllegalArgumentException("HTML_2 does not support css");
        if ((this.spec == 10) && (this.cssType == 1))
            throw new IllegalArgumentException("XHTML requires css");

        super.process();
    }

    /**
     * Spec 5 to 7 count as IE, 3 and 4 as Netscape, and 8 as Opera. Other values match none of
     * these.
     */
    public boolean isIE() {
        return (this.spec == 5) || (this.spec == 6) || (this.spec == 7);
    }

    public boolean isNetscape() {
        return (this.spec == 3) || (this.spec == 4);
    }

    public boolean isOpera() {
        return (this.spec == 8);
    }

    /**
     * @return Returns the html report type.
     */
    public int getReportType() {
        return 3;
    }

    public void addImageName(HtmlImage image) {
        // filePath stays null when setImagePath got a null path, so adding images is still allowed
        // then.
        if (this.filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        this.imageNames.add(image);
    }

    public void addImageNames(ArrayList names) {
        if (this.filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        this.imageNames.addAll(names);
    }

    public void setImagePath(String path, String html_path, String prefix) {
        if (this.imageNames.size() > 0)
            throw new IllegalArgumentException("addImageName(s) already called");
        // Trailing slashes and backslashes are dropped, e.g. "img//" becomes "img".
        this.filePath = (path == null ? null : trimTrailingSeparators(path));
        this.htmlPath = (html_path == null ? null : trimTrailingSeparators(html_path));
        // A null prefix is stored as an empty string, while null paths stay null.
        this.filePrefix = (prefix == null ? "" : prefix);
    }

    private String trimTrailingSeparators(String arg) {
        int end = arg.length() - 1;
        // end > 0 keeps the first char, so "/" stays "/". For "", end starts at -1 and the result
        // is "".
        while (end > 0 && (arg.charAt(end) == '/' || arg.charAt(end) == '\\'))
            end--;

        return arg.substring(0, end + 1);
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @return The path used in the html file to find the images, as set by setImagePath.
     */
    public String getHtmlPath() {
        return this.htmlPath;
    }

    /**
     * @return The prefix for the image file names, as set by setImagePath.
     */
    public String getFilePrefix() {
        return this.filePrefix;
    }

    /**
     * The list of html objects written out as images by this call - can be used to walk
     * the list or pass into addImageNames in a subsequent call.
     */
    public ArrayList getImageNames() {
        // Returns the live list, not a copy, so changes made by the caller show up here.
        return this.imageNames;
    }

    /**
     * If true write out a full file, if false (default is true), just the html fragment.
     */
    public void setFullFile(boolean fullFile) {
        this.fullFile = fullFile;
    }

    public boolean isFullFile() {
        return this.fullFile;
    }

    /**
     * Controls how the stylesheet is written out.
     *
     * @param cssType     1 to 4. 1 uses no stylesheet; 3 writes a separate stylesheet to css; 3 and 4 need cssFilename.
     * @param css         If cssType is 3, the stream to write the separate stylesheet to; else null.
     * @param cssFilename If cssType is 3 or 4, the filename of the stylesheet; else null.
     */
    public void setCss(int cssType, OutputStream css, String cssFilename) throws IllegalArgumentException {
        // cssType 3 needs both a stream and a filename, 4 needs only a filename, and 1 and 2 need
        // neither. An empty filename counts as missing.
        if (cssType < 1 || 4 < cssType)
            throw new IllegalArgumentException("Unknown css type: " + cssType);
        if (cssType != 3 && css != null)
            throw new IllegalArgumentException("Stream passed in for css");
        if (cssType == 3 && css == null)
            throw new IllegalArgumentException("No stream passed in for css");
        if ((cssType == 3 || cssType == 4) && (cssFilename == null || cssFilename.length() == 0))
            throw new IllegalArgumentException("No css filename passed in");
        if ((cssType != 3 && cssType != 4) && cssFilename != null)
            throw new IllegalArgumentException("css filename passed in - but not used");

        this.cssType = cssType;
        this.cssStream = css;
        // A null filename is stored as "", so getCssFilename gives "" rather than null.
        if (cssFilename == null)
            this.cssFilename = "";
        else
            this.cssFilename = cssFilename;
    }

    public int getCssType() {
        return this.cssType;
    }

    public String getCssFilename() {
        return this.cssFilename;
    }

    public OutputStream getCssStream() {
        return this.cssStream;
    }

    public void setSpec(int spec) throws IllegalArgumentException {
        if (spec < 1 || spec > 10)
            throw new IllegalArgumentException("Unknown html spec: " + spec);
        this.spec = spec;
    }

    public int getSpec() {
        return this.spec;
    }
}
