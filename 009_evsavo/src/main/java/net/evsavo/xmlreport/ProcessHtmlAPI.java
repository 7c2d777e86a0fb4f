package net.evsavo.xmlreport;

import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.LicenseException;

/**
 * Interface definition for processing an HTML template.
 */
public interface ProcessHtmlAPI extends ProcessReportAPI {
    /** the formatting for the output file. */
    /** the HTML 2.0 */
    public static final int HTML_2 = 1;
    /** the default html spec. */
    public static final int HTML_4_1 = 2;
    /**
     * Spec values run from HTML_2 = 1 to XHTML = 6. IE5 = 3, IE5_5 = 4 and IE6 = 5 are the values
     * ProcessHtml.isIE() reports as true. ProcessHtml.process() rejects HTML_2 unless the CSS type
     * is CSS_NO, and rejects XHTML with CSS_NO. ProcessHtml.setSpec accepts any value from 1 to
     * 10.
     */
    public static final int IE5 = 3;
    /**
     * Grouped with IE5 and IE6 in ProcessHtml.isIE().
     */
    public static final int IE5_5 = 4;
    /**
     * The last of the IE specs. XHTML follows as 6.
     */
    public static final int IE6 = 5;
    /** a combo html/xml format. */
    public static final int XHTML = 6;

    /** what to do with the css (if any). */
    /** do not write out any css. */
    public static final int CSS_NO = 1;
    /** write the CSS inline. */
    public static final int CSS_INCLUDE = 2;
    /** write the CSS into a separate stream and do the linking. */
    public static final int CSS_SEPARATE = 3;
    /** link to a CSS file that already exists. */
    public static final int CSS_EXISTS = 4;

    /**
     * create a duplicate processor - only available after process() has been called (or a constructor passed data).
     * @param output the destination of the document (and it will be dependent on the type of file - which is dependent
     *   on the template file, not the requested output).
     * @param cssOutput if not null, where the complex CSS will be written
     * @return the new processor.
     * @throws AlreadyProcessedException if the generated report document was not previously supplied (either from
     *   the constructor or from the process() call), or if a sub class of this class already deleted it.
     */
    public ProcessHtmlAPI duplicate(OutputStream output, OutputStream cssOutput)
            throws AlreadyProcessedException, LicenseException, SetupException;

    /**
     * The type of file we read in. Will be the same type as the file being generated (the report passed into
     * the constructor).
     * @return PDF (2) or HTML (3)
     */
    @Override
    public int getReportType();

    /**
     * Add a name of a generated image to the list. Not allowed once setImagePath was called with a file path.
     * @param name one of the names in imageNames must match the name of this image.
     */
    public void addImageName(HtmlImage name);

    /**
     * Add a name of a generated images to the list. Not allowed once setImagePath was called with a file path.
     * @param names one of the names in imageNames must match the name of this image.
     */
    public void addImageNames(ArrayList names);

    /**
     * Set the path used to dump all non-html generated files. Not allowed once image names were added.
     * @param filePath the directory to place the generated images in. Can be null.
     * @param url the base url to access these files from the html page. For example, if filePath=="D:/reports/tmp/" and
     * url=="/tmp/" then files are dumped to D:/reports/tmp/image_123.png and accessed from http://reports.example/tmp/.
     * @param filePrefix the filename prefix for all generated files on disk (graphs, images, etc). If null then not added.
     */
    public void setImagePath(String filePath, String url, String filePrefix);

    /**
     * Get the directory to dump all non-html generated files, if set. If this is null then no file path was
     * set.
     * @return filePath the directory to place the generated images in.
     */
    public String getFilePath();

    /**
     * Get the URL used to access the generated files on the resulting html page, if set. If this is null then no hmtl
     * directory was set.
     * @return the URL used to access the generated files on the resulting html page.
     */
    public String getHtmlPath();

    /**
     * The filename prefix for all generated files (graphs, images, etc).
     * @return the filename prefix for all generated files (graphs, images, etc).
     */
    public String getFilePrefix();

    /**
     * Return the list of image names added with addImageName(s).
     * @return the list of image names; may be of zero length.
     */
    public ArrayList getImageNames();

    /**
     * Create a full html file (one &lt;html&gt; and one &lt;body&gt;).
     * @param fullFile the fullFile to set
     */
    public void setFullFile(boolean fullFile);

    /**
     * @return the fullFile
     */
    public boolean isFullFile();

    /**
     * Set the css type and where to write the css (as requested).
     * @param cssType one of the types from CSS_*.
     * @param cssStream the stream to write css too if type==CSS_SEPARATE, null else.
     * @param cssFilename is used only when type is CSS_SEPARATE or CSS_EXISTS, and then must not be empty.
     * Must be null for the other types.
     */
    public void setCss(int cssType, OutputStream cssStream, String cssFilename)
            throws IllegalArgumentException;

    /**
     * @return the css type, one of the types from CSS_*.
     */
    public int getCssType();

    /**
     * @return String the css filename (if cssStream specified).
     */
    public String getCssFilename();

    /**
     * @return the stream to write css too if type==CSS_SEPARATE, null else.
     */
    public OutputStream getCssStream();

    /**
     * The html spec we will use.
     * @param specType from HTML_*.
     */
    public void setSpec(int specType) throws IllegalArgumentException;

    /**
     * The html spec we are using.
     * @return specType from HTML_*.
     */
    public int getSpec();

    /**
     * If true, we will automatically add any headers and footers (as defined in the Template) to every page generated.
     * @param addHeaders true if we add headers and footers (from template) on the html page.
     */
    public void setHeadersFooters(boolean addHeaders);

    /**
     * If true, we will automatically add any headers and footers (as defined in the Template) to every page generated.
     * @return true if we add headers and footers (from template) on the html page.
     */
    public boolean getHeadersFooters();

    /**
     * If true, we create the page with the same width (size) as the template.
     * @param page true if we create the page with the same width (size) as the template.
     */
    public void setUseTemplatePageWidth(boolean page);

    /**
     * If true, we create the page with the same width (size) as the template.
     * @return true if we create the page with the same width (size) as the template.
     */
    public boolean getUseTemplatePageWidth();

    /**
     * true iff the images are embedded in the HTML output.
     */
    public boolean isEmbedImages();

    /**
     * If true, the images are embedded in the HTML output.
     * @param embedImages
     */
    public void setEmbedImages(boolean embedImages);

    /**
     * If true, we will generate the document using multiple output streams - one per page in the document.
     * @return true if multiple output streams are to be used; false else.
     */
    public boolean isSplitPages();

    /**
     * If true, we will generate the document using multiple output streams - one per page in the document. You
     * could also activate this with the property html.split_pages=true.
     * @param splitPages true if multiple output streams are to be used; false else.
     */
    public void setSplitPages(boolean splitPages);
}
