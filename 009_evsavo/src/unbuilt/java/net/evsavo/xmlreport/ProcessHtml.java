package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * Generates an HTML report from a template. In split-pages mode the output is a list of
 * ByteArrayOutputStreams, one per page. Otherwise it goes to the base class output. The HTML
 * options come first from the field initializers, then the html.* properties, then the setters.
 */
public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI {
    /** the html spec it is in (from HTML_*) */
    private int specType = HTML_4_1;
    /** the css. */
    private int cssType = CSS_INCLUDE;
    /** the css filename (if cssStream specified). */
    private String cssFilename = "";

    /**
     * The stream the CSS is written to. It is non-null only when cssType is CSS_SEPARATE, which
     * setCss enforces. A duplicate takes its CSS stream from the duplicate() call, not from the
     * source.
     */
    private OutputStream cssStream = null;
    /** true if we generate the entire file; false if we generate only the filled in body section. */
    private boolean fullFile = true;
    /** the directory on disk to dump generated files. */
    private String filePath = null;
    /** the url (usually relative) to get to the files. */
    private String htmlPath = null;
    /** the filename prefix for all generated files (graphs, images, etc). */
    private String filePrefix = null;
    /** true if we add headers and footers (from template) on the html page. */
    private boolean headersFooters = false;
    /** if true, the width of the page matches the template report. */
    private boolean useTemplatePageWidth = true;
    /** if true, the images are embedded in the HTML output. */
    private boolean embedImages = true;
    /** if true, we return a separate output Stream for each page in the document. */
    private boolean splitPages = false;
    /** list of image names. */
    private ArrayList imageNames = new ArrayList();
    /** If splitPages is true, this contains the list of ByteArrayOutputStream for each page.
     Else it will be null.   Each ByteArrayOutputStream contains the complete html for the page. */
    private ArrayList<ByteArrayOutputStream> pages;

    /**
     * Create a new object to create a formatted HTML report from a template. The report will be saved in an internal
     *   byte[] and can be retrieved from getInternalResult().
     * @param pub a non-null stream containing the .pub file to process.
     */
    public ProcessHtml(InputStream pub) throws LicenseException, SetupException {
        // Properties are read after the base constructor, so html.* values override the field
        // initializers. html.split_pages is only known after canUseExternalBuilder(), so the pages
        // list is created only after that call.
        super(pub);

        // if we can pick up html-specific pub.properies and such, do so here.
        canUseExternalBuilder();

        // if we were marked as splitPages then init the list.
        if (isSplitPages())
            pages = new ArrayList<ByteArrayOutputStream>();
    }


    /**
     * If the html.split_pages property is false
     * Create a new object to create a formatted HTML report from a template. It will use the specified Stream
     *   for output (which will cause the setInternalResult and getInternalResult methods to be invalid)
     * If the html.split_pages property is true
     * Create a new object to create a formatted HTML report from a template. It will use pages as the output
     * location of the resulting HTML.
     * @param pub a non-null stream containing the .pub file to process.
     * @param output if not null, the stream where the generated file will be written.  If output is not null
     * and splitPages is true then an IllegalArgumentException will be thrown.
     */
    public ProcessHtml(InputStream pub, OutputStream output)
            throws LicenseException, SetupException {
        // The output is handed to the base class before the split-pages check. An
        // IllegalArgumentException below therefore happens after the base constructor has already
        // run.
        super(pub, output);

        // if we can pick up html-specific pub.properies and such, do so here.
        canUseExternalBuilder();

        // This check must follow canUseExternalBuilder(), because splitPages comes from the
        // html.split_pages property. Run earlier, it would always see false.
        if (isSplitPages() && output != null)
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
        // if we were marked as splitPages then init the list.
        if (isSplitPages()) {
            pages = new ArrayList<ByteArrayOutputStream>();
        }
    }

    /**
     * Create a new object to create a formatted HTML report from a template. The report will be saved in a list of
     *   streams, one for each page in the resulting html file, and can be retrieved
     *   as byte[]s via getPagesByteArrays() or as streams via getPages().
     * @param pub a non-null stream containing the .pub file to process.
     * @param pages the list that receives one stream per page.
     */
    public ProcessHtml(InputStream pub, ArrayList<ByteArrayOutputStream> pages) throws LicenseException, SetupException {
        // splitPages is not turned on by passing a list. It still comes only from
        // html.split_pages. With the property off, getPages() and getPagesByteArrays() return null
        // even though this list is held.
        super(pub);

        // if we can pick up html-specific pub.properies and such, do so here.
        canUseExternalBuilder();

        // The caller's list object is kept as is, not copied.
        this.pages = pages;
    }

    /* Used to create the "." versions.
     * @param pub a non-null stream containing the .pub file to process.
     * @param unzippedOutputFile if not null, a second input stream passed on to the base class.
     * @param output if not null, the stream where the generated file will be written.
     * @throws DataConnectionException if the data stream could not be converted into a key-based file.
     * @throws LicenseException if a valid license was not found.
     * @throws SetupException if the jar files are not setup properly.
     * @throws IllegalArgumentException if an output stream is passed in while html.split_pages is enabled.
     */
    public ProcessHtml(InputStream pub, InputStream unzippedOutputFile, OutputStream output)
            throws IllegalArgumentException, DataConnectionException, LicenseException, SetupException {
        // The output stream goes to the base class before the split-pages check below can reject
        // it.
        super(pub, unzippedOutputFile, output);

        canUseExternalBuilder();
        // This runs after canUseExternalBuilder() so that html.split_pages has been applied.
        if (isSplitPages() && output != null)
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
        // if we were marked as splitPages then init the list.
        if (isSplitPages())
            pages = new ArrayList<ByteArrayOutputStream>();
    }

    /**
     * Like the three-stream constructor, but it gives the base class a null output and keeps the
     * caller's page list instead. splitPages still depends only on the property.
     */
    public ProcessHtml(InputStream pub, InputStream unzippedOutputFile, ArrayList<ByteArrayOutputStream> pages)
            throws DataConnectionException, LicenseException, SetupException {
        super(pub, unzippedOutputFile, null);

        // if we can pick up html-specific pub.properies and such, do so here.
        canUseExternalBuilder();

        // The caller's list object is stored, not copied.
        this.pages = pages;
    }

    /**
     * create a duplicate processor with no css output.
     * @param output the destination of the document.
     * @return the new processor.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Passes null for the CSS stream, so the duplicate has no CSS stream even when cssType is
        // CSS_SEPARATE.
        return new ProcessHtml(this, output, null);
    }

    /**
     * create a duplicate processor - only available after process() has been called (or a constructor passed data).
     * @param output the destination of the document (and it will be dependent on the type of file - which is dependent
     *   on the template file, not the requested output).
     * @param cssOutput if not null, where the complex CSS will be written
     * @return the new processor.
     * @throws AlreadyProcessedException if the generated report document was not previously supplied (either from
     *   the constructor or from the process() call), or if a sub class of this class already deleted it.
     */
    @Override
    public ProcessHtmlAPI duplicate(OutputStream output, OutputStream cssOutput)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, output, cssOutput);
    }

    /**
     * helper private constructor
     * @param output where the result is going.
     * @param cssOutput where (if present) the css will be written. Can always be null.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     * @throws SetupException
     */
    private ProcessHtml(ProcessHtml temp, OutputStream output, OutputStream cssOutput)
            throws  AlreadyProcessedException, LicenseException, SetupException {
        // Copy constructor behind duplicate(). It does not call canUseExternalBuilder(); the
        // settings are taken from the source.
        super(temp, output);

        specType = temp.specType;
        cssType = temp.cssType;
        cssFilename = temp.cssFilename;
        // The CSS stream comes from the argument, not from temp, so the source's CSS stream is not
        // carried over.
        cssStream = cssOutput;
        fullFile = temp.fullFile;
        filePath = temp.filePath;
        htmlPath = temp.htmlPath;
        filePrefix = temp.filePrefix;
        headersFooters = temp.headersFooters;
        useTemplatePageWidth = temp.useTemplatePageWidth;
        embedImages = temp.embedImages;
        splitPages = temp.splitPages;

        Diagnostics.check(temp.imageNames.size() > 0);
        // A new list, so adding names to one processor does not change the other. The HtmlImage
        // elements themselves are shared.
        imageNames = new ArrayList(temp.imageNames);

        // A shallow copy: both processors hold the same ByteArrayOutputStream instances. Writing
        // to or closing a page through one shows in the other.
        if (temp.pages != null)
            pages = new ArrayList<ByteArrayOutputStream>(temp.pages);
    }

    /**
     * Gets any html specific options from the properties.
     */
    private void canUseExternalBuilder() {
        // Each property falls back to the field's current value, so an absent property leaves it
        // unchanged. A non-numeric html.html_type throws NumberFormatException. A number outside
        // 1..10 is rejected by setSpec.
        setSpec(Integer.parseInt(EvsavoReports.getProperty("html.html_type", Integer.toString(specType))));
        setFullFile(Boolean.valueOf(EvsavoReports.getProperty("html.full_file", Boolean.toString(fullFile))).booleanValue());
        setEmbedImages(Boolean.valueOf(EvsavoReports.getProperty("html.embed_images", Boolean.toString(embedImages))).booleanValue());
        // Boolean.valueOf gives true only for "true" in any case. Any other text, such as "yes",
        // turns the option off.
        setSplitPages(Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", Boolean.toString(splitPages))).booleanValue());
    }

    /**
     * Start processing - will parse the XML report (and other streams), dump the files and return.
     * @throws TemplateParseException if the template file is not a valid Report Template.
     * @throws IllegalArgumentException if the html spec and css settings do not fit together or the template has
     *   an unknown option.
     * @throws TagException if the document fails a validation test.
     * @throws AlreadyProcessedException if the process() was already called on this processor.
     * @throws DataSourceException if there are any internal problems accessing the data stream.
     * @throws OutputLimitationException if there is an internal problem producing this output type.
     * @throws LicenseException if no valid license was found.
     * @throws IOException if there is a problem writing to the stream.
     */
    @Override
    public void process()
            throws LicenseException, IOException, TemplateParseException, IllegalArgumentException,
            TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException {
        // Checked here rather than in setSpec/setCss so the two settings can be changed in any
        // order. Only the final combination must be valid before the base processing runs.
        if (specType == HTML_2 && cssType != CSS_NO)
            throw new IllegalArgumentException("HTML_2 does not support css");
        // CSS_INCLUDE, CSS_SEPARATE and CSS_EXISTS are all acceptable for XHTML. Only CSS_NO is
        // refused.
        if (specType == XHTML && cssType == CSS_NO)
            throw new IllegalArgumentException("XHTML requires css");
        super.process();
     }

    /**
     * The Embeded Data Mode flags specify what type of embeded data is to be saved in the output document.
     * Embedded report data (0x10) is not supported for HTML.
     * @param mode the modes to set as flags.
     */
    public void setEmbededDataMode(int mode) {
        // Only the 0x10 bit is refused. Any other bits are accepted, and the mode is not stored.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the HTML format does not support embedded data");
    }

    /**
     * True for spec values 3 to 5 (IE5, IE5_5, IE6). HTML_2, HTML_4_1 and XHTML give false.
     */
    public boolean isIE() {
        return specType == IE5 || specType == IE5_5 || specType == IE6;
    }

    /**
     * Returns the same field as getHeadersFooters().
     */
    public boolean isHeaders() {
        return headersFooters;
    }

    /**
     * Page-based only in split-pages mode.
     */
    @Override
    public boolean isPageBasedReport() {
        return splitPages;
    }

    /**
     * The type of file we read in. Will be the same type as the file being generated (the report passed into
     * the constructor).
     * @return HTML (3)
     */
    @Override
    public int getReportType() {
        // 3 is the HTML report type, matching the PDF (2) / HTML (3) numbering in the API docs.
        return 3;
    }

    /**
     * The type of file being generated - the text representation.
     * @return "html"
     */
    @Override
    public String getReportTypeString() {
        return "html";
    }

    /**
     * Add a name of a generated image to the list. Not allowed once setImagePath was called with a file path.
     * @param name one of the names in imageNames must match the name of this image.
     */
    @Override
    public void addImageName(HtmlImage name) {
        // Refused only once setImagePath stored a non-null filePath. After setImagePath(null, ...)
        // names can still be added.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        // Duplicates and null are not checked; they are added as given.
        imageNames.add(name);
    }

    /**
     * Add a name of a generated images to the list. Not allowed once setImagePath was called with a file path.
     * @param names one of the names in imageNames must match the name of this image.
     */
    @Override
    public void addImageNames(ArrayList names) {
        // Same rule as addImageName. A null list throws NullPointerException from addAll, and an
        // empty list changes nothing.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.addAll(names);
    }

    /**
     * Set the path used to dump all non-html generated files. Not allowed once image names were added.
     * @param filePath the directory to place the generated images in. Can be null.
     * @param url the base url to access these files from the html page. For example, if filePath=="D:/reports/tmp" and
     * url=="/tmp" then files are dumped to D:/reports/tmp/xyz and accessed from http://reports.example/tmp/xyz
     * @param filePrefix the filename prefix for all generated files (graphs, images, etc). Can be null.
     */
    @Override
    public void setImagePath(String filePath, String url, String filePrefix) {
        // The reverse of the rule in addImageName(s): once any image name exists, the path can no
        // longer be set.
        if (imageNames.size() > 0)
            throw new IllegalArgumentException("addImageName(s) already called");
        // Trailing separators are removed, for example "D:/reports/tmp/" becomes "D:/reports/tmp".
        // Null stays null.
        this.filePath = (filePath == null) ? null : stripTrailingSeparator(filePath);
        this.htmlPath = (url == null) ? null : stripTrailingSeparator(url);
        // A null prefix is stored as "", so getFilePrefix() returns null only if setImagePath was
        // never called.
        this.filePrefix = (filePrefix == null) ? "" : filePrefix;
    }

    /**
     * Remove any trailing slash or backslash from the filename.
     * @param filename to clean up.
     * @return filename minus any trailing slash.
     */
    private String stripTrailingSeparator(String filename) {
        // the an index to the end of the string minus any trailing slash.
        int index = filename.length() - 1;
        // The loop stops at index 0, so "/" stays "/" rather than becoming empty. "a//" becomes
        // "a". For "" the index starts at -1, the loop is skipped, and "" is returned.
        while (index > 0 && (filename.charAt(index) == '/' || filename.charAt(index) == '\\'))
            index--;
        // compute the new length of our filename.
        return filename.substring(0, index + 1);
    }

    /**
     * Get the directory to dump all non-html generated files, if set. If this is null then no file path was
     * set.
     * @return filePath the directory to place the generated images in.
     */
    @Override
    public String getFilePath() {
        // Null until setImagePath is called with a non-null path.
        return filePath;
    }

    /**
     * Get the URL used to access the generated files on the resulting html page, if set. If this is null then no hmtl
     * directory was set.
     * @return the URL used to access the generated files on the resulting html page.
     */
    @Override
    public String getHtmlPath() {
        // Null until setImagePath is called with a non-null url.
        return htmlPath;
    }

    /**
     * The filename prefix for all generated files (graphs, images, etc).
     * @return the filename prefix for all generated files (graphs, images, etc).
     */
    @Override
    public String getFilePrefix() {
        // Null until setImagePath is called. After that call it is never null.
        return filePrefix;
    }

    /**
     * Return the list of image names added with addImageName(s).
     * @return the list of image names; may be of zero length.
     */
    @Override
    public ArrayList getImageNames() {
        // Returns the live list, not a copy. Changes made through it bypass the setImagePath
        // ordering check.
        return imageNames;
    }

    /**
     * If setSplitPages(true) then after process() has been called, this will return one stream
     * for each page in the resulting document. Else null.
     * @return an ArrayList with still open streams each containing the entire html for its page.
     */
    public ArrayList<ByteArrayOutputStream> getPages() {
        // Gated on the current splitPages flag, not on whether a list exists. A list passed to a
        // constructor is hidden while split mode is off.
        if (isSplitPages())
            return pages;
        return null;
    }

    /** Returns the byte[]s of each HTML page up to now, closing the page streams. Null if pages are not split. */
    public byte[][] getPagesByteArrays() {
        // With no list there is nothing to convert. This also covers split mode turned on by
        // setSplitPages after construction.
        if (pages == null)
            return null;
        byte[][] out = new byte[pages.size()][];
        // A list that exists while split mode is off still gives null here.
        if (isSplitPages()) {
            for (int i = 0; i < pages.size(); i++) {
                try {
                    // Closing a ByteArrayOutputStream has no effect on its buffer, so calling this
                    // again returns the pages' current contents. Flush/close failures are only
                    // printed, and the bytes are still read.
                    pages.get(i).flush();
                    pages.get(i).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // toByteArray returns a copy. Later writes to the page stream do not change this
                // array.
                out[i] = pages.get(i).toByteArray();
            }
            return out;
        }
        return null;
    }
    /**
     * Create a full html file (one &lt;html&gt; and one &lt;body&gt;).
     * @param fullFile the fullFile to set
     */
    @Override
    public void setFullFile(boolean fullFile) {
        this.fullFile = fullFile;
    }

    /**
     * @return the fullFile
     */
    @Override
    public boolean isFullFile() {
        return fullFile;
    }

    /**
     * Set the css type and where to write the css (as requested).
     * @param cssType one of the types from CSS_*.
     * @param cssStream the stream to write css too if type==CSS_SEPARATE, null else.
     * @param cssFilename is used only when type is CSS_SEPARATE or CSS_EXISTS, and then must not be empty.
     * Must be null for the other types.
     */
    @Override
    public void setCss(int cssType, OutputStream cssStream, String cssFilename)
            throws IllegalArgumentException {
        // 1 to 4 is the range of CSS_NO through CSS_EXISTS.
        if (1 > cssType || 4 < cssType)
            throw new IllegalArgumentException("Unknown css type: " + cssType);
        // A stream is allowed only for CSS_SEPARATE and required for it (next check).
        if (cssType != CSS_SEPARATE && cssStream != null)
            throw new IllegalArgumentException("Stream passed in for css");
        if (cssType == CSS_SEPARATE && cssStream == null)
            throw new IllegalArgumentException("No stream passed in for css");
        // CSS_SEPARATE and CSS_EXISTS both need a non-empty filename to link to.
        if ((cssType == CSS_SEPARATE || cssType == CSS_EXISTS) && (cssFilename == null || cssFilename.length() == 0))
            throw new IllegalArgumentException("No css filename passed in");
        // For CSS_NO and CSS_INCLUDE the filename must be null. Even "" is refused.
        if (cssType != CSS_SEPARATE && cssType != CSS_EXISTS && cssFilename != null)
            throw new IllegalArgumentException("css filename passed in - but not used");

        // we must be good, accept.
        this.cssType = cssType;
        // Fields are assigned only after every check has passed, so a rejected call leaves the
        // previous CSS settings intact.
        this.cssStream = cssStream;
        // Null is stored as "", so getCssFilename() never returns null.
        if (cssFilename == null)
            this.cssFilename = "";
        else
            this.cssFilename = cssFilename;
    }

    /**
     * @return the css type, one of the types from CSS_*.
     */
    @Override
    public int getCssType() {
        return cssType;
    }

    /**
     * @return String the css filename (if cssStream specified).
     */
    @Override
    public String getCssFilename() {
        return cssFilename;
    }

    /**
     * @return the stream to write css too if type==CSS_SEPARATE, null else.
     */
    @Override
    public OutputStream getCssStream() {
        return cssStream;
    }

    /**
     * The html spec we will use.
     * @param specType from HTML_* (1 to 10).
     */
    @Override
    public void setSpec(int specType) throws IllegalArgumentException {
        // The upper bound is 10, while the named specs stop at XHTML (6), so 7 to 10 are also
        // accepted.
        if (specType < HTML_2 || specType > 10)
            throw new IllegalArgumentException("Unknown html spec: " + specType);
        this.specType = specType;
    }

    /**
     * The html spec we are using.
     * @return specType from HTML_*.
     */
    @Override
    public int getSpec() {
        return specType;
    }

    /**
     * If true, we will automatically add any headers and footers (as defined in the Template) to every page generated.
     * @param addHeaders true if we add headers and footers (from template) on the html page.
     */
    @Override
    public void setHeadersFooters(boolean addHeaders) {
        headersFooters = addHeaders;
    }

    /**
     * If true, we will automatically add any headers and footers (as defined in the Template) to every page generated.
     * @return true if we add headers and footers (from template) on the html page.
     */
    @Override
    public boolean getHeadersFooters() {
        return headersFooters;
    }

    /**
     * If true, we create the page with the same width (size) as the template.
     * @param page true if we create the page with the same width (size) as the template.
     */
    @Override
    public void setUseTemplatePageWidth(boolean page) {
        useTemplatePageWidth = page;
    }

    /**
     * If true, we create the page with the same width (size) as the template.
     * @return true if we create the page with the same width (size) as the template.
     */
    @Override
    public boolean getUseTemplatePageWidth() {
        return useTemplatePageWidth;
    }

    /**
     * true iff the images are embedded in the HTML output.
     */
    @Override
    public boolean isEmbedImages() {
        return embedImages;
    }

    /**
     * If true, the images are embedded in the HTML output.
     * @param embedImages
     */
    @Override
    public void setEmbedImages(boolean embedImages) {
        this.embedImages = embedImages;
    }

    /**
     * If true, we will generate the document using multiple output streams - one per page in the document.
     * @return true if multiple output streams are to be used; false else.
     */
    @Override
    public boolean isSplitPages() {
        return splitPages;
    }

    /**
     * Reads the html.split_pages property.
     * @return the value of the property; false if it is not set.
     */
    public static boolean isSplitPagesFromProperties() {
        // Reads the property directly, without creating a processor. Anything other than "true" in
        // any case, or an absent property, gives false.
        return Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", "false")).booleanValue();
    }

    /**
     * If true, we will generate the document using multiple output streams - one per page in the document. You
     * could also activate this with the property html.split_pages=true.
     * @param splitPages true if multiple output streams are to be used; false else.
     */
    @Override
    public void setSplitPages(boolean splitPages) {
        // Changing this after construction neither creates nor drops the pages list. The
        // constructors decide that once.
        this.splitPages = splitPages;
    }
}
