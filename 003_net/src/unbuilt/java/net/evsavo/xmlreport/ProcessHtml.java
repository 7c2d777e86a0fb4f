package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI {
    private int spec = 2;
    private int cssType = 2;
    private String cssFilename = "";
    private OutputStream cssStream = null;
    private boolean fullFile = true;
    private String filePath = null;
    private String htmlPath = null;
    private String filePrefix = null;
    private boolean headersFooters = false;
    private boolean useTemplatePageWidth = true;
    private boolean embedImages = true;
    private boolean splitPages = false;
    private ArrayList imageNames = new ArrayList();
    private ArrayList pages;

    /**
     * Initialize an instance of ProcessReport on a template.
     *
     * @param template The appropriate InputStream object. Passed in as the template to process. may NOT be null.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    public ProcessHtml(java.io.InputStream template) throws LicenseException, SetupException {
        super(template);

        initFromProperties();
        if (isSplitPages())
            pages = new ArrayList();
    }

    /**
     * Initialize an instance of ProcessReport on a template.
     *
     * @param template The appropriate InputStream object. Passed in as the template to process. may NOT be null.
     * @param report   The appropriate OutputStream object. May be null.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    public ProcessHtml(java.io.InputStream template, java.io.OutputStream report) throws LicenseException, SetupException {
        super(template, report);

        initFromProperties();
        if (isSplitPages() && report != null)
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
        if (isSplitPages())
            pages = new ArrayList();
    }

    /**
     * Initialize an instance of ProcessReport on a template.
     *
     * @param template The appropriate InputStream object. Passed in as the template to process. may NOT be null.
     * @param pages    The appropriate ArrayList object for splitPages mode.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    public ProcessHtml(java.io.InputStream template, ArrayList pages) throws LicenseException, SetupException {
        super(template);

        initFromProperties();
        this.pages = pages;
    }

    /**
     * Initialize an instance of ProcessReport.
     *
     * @param template The appropriate InputStream object. Passed in as the template to process. may NOT be null.
     * @param ic       The appropriate InputStream object. Passed in as the ic document. may be null.
     * @param report   The appropriate OutputStream object. May be null.
     * @throws IllegalArgumentException Thrown if the input streams are null.
     * @throws LicenseException         thrown if your usage is past the licensed limits.
     * @throws SetupException           thrown If a problem with the properties.
     */
    public ProcessHtml(java.io.InputStream template, java.io.InputStream ic, java.io.OutputStream report) throws IllegalArgumentException, DataConnectionException, LicenseException, SetupException {
        super(template, ic, report);

        initFromProperties();
        if (isSplitPages() && report != null)
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
        if (isSplitPages())
            pages = new ArrayList();
    }

    /**
     * Initialize an instance of ProcessReport on a template.
     *
     * @param template The appropriate InputStream object. Passed in as the template to process. may NOT be null.
     * @param ic       The appropriate InputStream object. Passed in as the ic document. may be null.
     * @param pages    The appropriate ArrayList object for splitPages mode.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    public ProcessHtml(java.io.InputStream template, java.io.InputStream ic, ArrayList pages) throws DataConnectionException, LicenseException, SetupException {
        super(template, ic, null);

        initFromProperties();
        this.pages = pages;
    }

    /**
     * Initialize a copy of an existing ProcessHtml.
     *
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    private ProcessHtml(ProcessHtml old, java.io.OutputStream report, java.io.OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        super(old, report);

        spec = old.spec;
        cssType = old.cssType;
        cssFilename = old.cssFilename;
        cssStream = css;
        fullFile = old.fullFile;
        filePath = old.filePath;
        htmlPath = old.htmlPath;
        filePrefix = old.filePrefix;
        headersFooters = old.headersFooters;
        useTemplatePageWidth = old.useTemplatePageWidth;
        embedImages = old.embedImages;
        splitPages = old.splitPages;
        DebugTrace.traceIf(old.imageNames.size() > 0);
        imageNames = new ArrayList(old.imageNames);
        if (old.pages != null)
            pages = new ArrayList(old.pages);
    }

    /**
     * Duplicate everything about a ProcessReport.
     *
     * @param report The appropriate OutputStream object. May be null.
     * @return The new ProcessReport.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    @Override
    public ProcessReportAPIBase duplicate(java.io.OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, report, null);
    }

    /**
     * Duplicate everything about a ProcessReport.
     *
     * @param report The appropriate OutputStream object. May be null.
     * @param css    The appropriate OutputStream object for the css file. May be null.
     * @return The new ProcessReport.
     * @throws LicenseException thrown if your usage is past the licensed limits.
     * @throws SetupException   thrown if the properties are not setup correctly.
     */
    @Override
    public ProcessHtmlAPI duplicate(java.io.OutputStream report, java.io.OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, report, css);
    }

    /**
     * Initialize the instance vars from the properties.
     */
    private void initFromProperties() {
        setSpec(Integer.parseInt(EvsavoReports.getProperty("html.html_type", Integer.toString(spec))));
        setFullFile(Boolean.valueOf(EvsavoReports.getProperty("html.full_file", (new Boolean(fullFile)).toString())));
        setEmbedImages(Boolean.valueOf(EvsavoReports.getProperty("html.embed_images", (new Boolean(embedImages)).toString())));
        setSplitPages(Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", (new Boolean(splitPages)).toString())));
    }

    /**
     * Process a template to completion. The full processReport call. Call when you are ready to kick off. When finished,
     * call getReport() to access the output report.
     *
     * @throws IOException              "Error reading file".
     * @throws TemplateParseException   "Error parsing template file".
     * @throws LicenseException         thrown if your usage is past the licensed limits.
     * @throws IllegalArgumentException if the html spec and the css type do not fit together.
     * @throws OutputLimitationException    thrown if an output limit is reached.
     */
    @Override
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException {
        if (spec == 1 && cssType != 1)
            throw new IllegalArgumentException("HTML_2 does not support css");
        else if (spec == 6 && cssType == 1)
            throw new IllegalArgumentException("XHTML requires css");
        super.process();
    }

    /**
     * Set up to read embedded data.
     *
     * @param embeddedDataMode See the EMBEDDED_DATA_* constants.
     */
    public void setEmbededDataMode(int embeddedDataMode) {
        if ((embeddedDataMode & 0x10) != 0)
            throw new IllegalArgumentException("the HTML format does not support embedded data");
    }

    /**
     * Is report going to a IE document.
     *
     * @return true==yes, false==do not know or no.
     */
    public boolean isIE() {
        return spec == 3 || spec == 4 || spec == 5;
    }

    /**
     * Is report going to use headers/footers.
     *
     * @return true==yes, false==do not know or no.
     */
    public boolean isHeaders() {
        return headersFooters;
    }

    /**
     * Is report page based. For HTML this is the split pages setting.
     *
     * @return true==yes, false==no.
     */
    @Override
    public boolean isPageBasedReport() {
        return splitPages;
    }

    /**
     * Get the type of report.
     *
     * @return 3, the HTML report type.
     */
    @Override
    public int getReportType() {
        return 3;
    }

    /**
     * Add an image name/path into the ArrayList (only used for split pages mode). This allow pre-processing of the
     * template to image names before and in headers and footers.
     *
     * @param image The HtmlImage to add.
     */
    @Override
    public void addImageName(HtmlImage image) {
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.add(image);
    }

    /**
     * Add image names/paths into the ArrayList (only used for split pages mode). This allow pre-processing of the
     * template to image names before and in headers and footers.
     *
     * @param images The array of HtmlImage's to add.
     */
    @Override
    public void addImageNames(ArrayList images) {
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.addAll(images);
    }

    /**
     * Set where the images are stored (only used the non-embedded image mode). Must be called prio to processing
     * (call it before AddImageName(s), if you call them). Trailing path separators are removed.
     *
     * @param filePath   The complete path & filename to use (appropriate for the target system).
     * @param htmlPath   The path & filename for to use in the HTML file.
     * @param filePrefix The filePrefix for any files we are writing out.
     */
    @Override
    public void setImagePath(String filePath, String htmlPath, String filePrefix) {
        if (imageNames.size() > 0)
            throw new IllegalArgumentException("addImageName(s) already called");
        this.filePath = filePath == null ? null : trimTrailingSeparators(filePath);
        this.htmlPath = htmlPath == null ? null : trimTrailingSeparators(htmlPath);
        this.filePrefix = filePrefix == null ? "" : filePrefix;
    }

    private String trimTrailingSeparators(String filePath) {
        int i;

        for (i = filePath.length() - 1; i > 0 && (filePath.charAt(i) == '/' || filePath.charAt(i) == '\\'); i--)
            ;
        return filePath.substring(0, i + 1);
    }

    /**
     * Get where the images are stored (only used the non-embedded image mode). Returns null if no image path was set.
     *
     * @return The complete system path & filename used.
     */
    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * Get where the images are stored (only used the non-embedded image mode). Returns null if no image path was set.
     *
     * @return The path & filename for to use in the HTML file.
     */
    @Override
    public String getHtmlPath() {
        return htmlPath;
    }

    /**
     * Get name prefix for generated html files & images.
     *
     * @return The filePrefix for any files we are writing out.
     */
    @Override
    public String getFilePrefix() {
        return filePrefix;
    }

    /**
     * Get the ArrayList of image names in the stream (only used for split pages mode).
     *
     * @return ArrayList of HtmlImage images.
     */
    @Override
    public ArrayList getImageNames() {
        return imageNames;
    }

    /**
     * Get the ArrayList of OutputStream(s), one per page. Returns null if spitPages is false.
     *
     * @return ArrayList of OutputStream(s).
     */
    public ArrayList getPages() {
        if (isSplitPages())
            return pages;
        else
            return null;
    }

    /**
     * Get the byte array, one sub-array per page. Returns null if spitPages is false or there are no pages.
     *
     * @return byte[] of byte arrays
     */
    public byte[][] getPagesByteArrays() {
        if (pages == null)
            return null;

        byte newBa[][] = new byte[pages.size()][];
        if (isSplitPages()) {
            for (int i = 0; i < pages.size(); i++) {
                try {
                    ((ByteArrayOutputStream) pages.get(i)).flush();
                    ((ByteArrayOutputStream) pages.get(i)).close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                newBa[i] = ((ByteArrayOutputStream) pages.get(i)).toByteArray();
            }
            return newBa;
        }
        return null;
    }

    /**
     * Tells the ProcessHtml whether the html file produced should be full-filed or not. If true,
     * the HEAD & BODY is added.
     *
     * @param fullFile (default true) should the HTML be in a full-filed or not.
     */
    @Override
    public void setFullFile(boolean fullFile) {
        this.fullFile = fullFile;
    }

    /**
     * Returns true if html file produced should be full-filed. If true,
     * the HEAD & BODY is added.
     *
     * @return should the HTML be in a full-filed or not.
     */
    @Override
    public boolean isFullFile() {
        return fullFile;
    }

    /**
     * Define how the css file is used.
     *
     * @param cssType The CSS_ constant used.
     * @param stream  The css OutputStream - only used for CSS_BACKGROUNDCSS.
     * @param href    The css filename - only used for CSS_BACKGROUNDCSS and CSS_LINKED.
     * @throws IllegalArgumentException Thrown if a arg is illegal.
     */
    @Override
    public void setCss(int cssType, java.io.OutputStream stream, String href) throws IllegalArgumentException {
        if (cssType < 1 || 4 < cssType)
            throw new IllegalArgumentException("Unknown css type: " + cssType);
        else if (cssType != 3 && stream != null)
            throw new IllegalArgumentException("Stream passed in for css");
        else if (cssType == 3 && stream == null)
            throw new IllegalArgumentException("No stream passed in for css");
        else if ((cssType == 3 || cssType == 4) && (href == null || href.length() == 0))
            throw new IllegalArgumentException("No css filename passed in");
        else if (cssType != 3 && cssType != 4 && href != null)
            throw new IllegalArgumentException("css filename passed in - but not used");

        this.cssType = cssType;
        this.cssStream = stream;
        if (href == null)
            cssFilename = "";
        else
            cssFilename = href;
    }

    /**
     * Get the "CSS_" showing the css style file type used.
     *
     * @return The "CSS_" showing the css style file.
     */
    @Override
    public int getCssType() {
        return cssType;
    }

    /**
     * Get the name & path given to the css file. Not valid for all types.
     *
     * @return The css file href.
     */
    @Override
    public String getCssFilename() {
        return cssFilename;
    }

    /**
     * Get the css stream (from setCss). Not valid for all types - only CSS_BACKGROUNDCSS.
     *
     * @return The stream passed in for css(valid only for CSS_BACKGROUNDCSS).
     */
    @Override
    public java.io.OutputStream getCssStream() {
        return cssStream;
    }

    /**
     * Tells the ProcessHtml what style HTML to create.
     *
     * @param type What style HTML to create. That is, the HTML_ constant for the expected
     *             "generation" of HTML file it should produce.
     * @throws IllegalArgumentException Thrown if the type is not one we know.
     */
    @Override
    public void setSpec(int type) throws IllegalArgumentException {
        if (type >= 1 && type <= 10)
            spec = type;
        else
            throw new IllegalArgumentException("Unknown html spec: " + type);
    }

    /**
     * Returns what style HTML to create.
     *
     * @return what style HTML to create. That is, the HTML_ constant for the expected
     *         "generation" of HTML file we should produce.
     */
    @Override
    public int getSpec() {
        return spec;
    }

    /**
     * Tells the ProcessHtml whether to use headers and footers.
     *
     * @param value (default false) true to use headers and footers.
     */
    @Override
    public void setHeadersFooters(boolean value) {
        headersFooters = value;
    }

    /**
     * Returns whether headers and footers are used.
     *
     * @return true if headers and footers are used.
     */
    @Override
    public boolean getHeadersFooters() {
        return headersFooters;
    }

    /**
     * Set true if you want to use the page width from the template.
     *
     * @param value true==template page width.
     */
    @Override
    public void setUseTemplatePageWidth(boolean value) {
        useTemplatePageWidth = value;
    }

    /**
     * Returns true if the page width from the template is used.
     *
     * @return value true==template page width.
     */
    @Override
    public boolean getUseTemplatePageWidth() {
        return useTemplatePageWidth;
    }

    /**
     * Are the images embedded into the HTML file, or stored separately as files.
     *
     * @return true==embedded.
     */
    @Override
    public boolean isEmbedImages() {
        return embedImages;
    }

    /**
     * Are the images embedded into the HTML file, or stored separately as files.
     *
     * @param embedImages (default true) true==embedded.
     */
    @Override
    public void setEmbedImages(boolean embedImages) {
        this.embedImages = embedImages;
    }

    /**
     * Are the page output as separate streams, or one big stream (broken into pages w/o ending/starting a page).
     *
     * @return true==separate streams, one/page.
     */
    @Override
    public boolean isSplitPages() {
        return splitPages;
    }

    /**
     * Returns the split pages mode setting from the properties (or false if not found).
     *
     * @return The split pages mode setting from the properties (or false if not found).
     */
    public static boolean isSplitPagesFromProperties() {
        return Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", "false")).booleanValue();
    }

    /**
     * Are the page output as separate streams, or one big stream (broken into pages w/o ending/starting a page).
     *
     * @param splitPages (default false) true==separate streams, one/page.
     */
    @Override
    public void setSplitPages(boolean splitPages) {
        this.splitPages = splitPages;
    }

}
