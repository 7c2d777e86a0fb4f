package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Base processor for reports rendered as graphics.
 */
public abstract class ProcessGraphics2D extends ProcessReport {
    /**
     * The pages to render.
     */
    private String renderPages;

    /**
     * The render extent of this image.
     */
    private int renderExtent;

    /**
     * Create a ProcessGraphics2D object.
     */
    public ProcessGraphics2D() {
        super();
    }

    /**
     * Create a ProcessGraphics2D object.
     *
     * @param templateStream the file used as the input for the rendering
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(InputStream templateStream) throws LicenseException, SetupException {
        super(templateStream);
    }

    /**
     * Create a ProcessGraphics2D object.
     *
     * @param templateStream the file used as the input for the rendering
     * @param report         an output stream to receive the output report
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(InputStream templateStream, OutputStream report) throws LicenseException, SetupException {
        super(templateStream, report);
    }

    /**
     * Create a ProcessGraphics2D object.
     *
     * @param xmlData        the xml data input which will be mapped to the template forming the report
     * @param templateStream the Evsavo template file.
     * @param report         an output stream to receive the output report
     * @throws net.evsavo.env.DataConnectionException
     *                      an error occurred reading the data source of the report.
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(InputStream xmlData, InputStream templateStream, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, templateStream, report);
    }

    /**
     * Create a ProcessGraphics2D object.
     *
     * @param xmlData        the data source which will be mapped to the template forming the report
     * @param templateStream the Evsavo template file.
     * @param report         an output stream to receive the output report
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(DataSourceProvider xmlData, InputStream templateStream, OutputStream report) throws LicenseException, SetupException {
        super(xmlData, templateStream, report);
    }

    /**
     * Clone this report (use the same template and data source).
     *
     * @param report the output stream for the report we are creating
     * @throws AlreadyProcessedException the class has already been used to process a report so will not have an image or xml to clone
     * @throws LicenseException          a problem occurred with the license.
     * @throws SetupException            the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(ProcessReport src, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // Copies start with null pages and extent 0; the private fields are not carried over from
        // src.
        super(src, report);
    }

    /**
     * Clone this report (use the same template and data source).
     *
     * @throws AlreadyProcessedException the class has already been used to process a report so will not have an image or xml to clone
     * @throws LicenseException          a problem occurred with the license.
     * @throws SetupException            the XML file passed in seems to be invalid.
     */
    public ProcessGraphics2D(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, null);
    }

    /**
     * Create a ProcessGraphics2D object from a document.
     *
     * @throws SetupException the document could not be set up.
     */
    public ProcessGraphics2D(Document document) throws SetupException {
        super(document);
    }

    /**
     * Returns 0 unless a ProcessImage has set the extent.
     */
    @Override
    public int getRenderExtent() {
        return renderExtent;
    }

    /**
     * Set the extent of the visible area of the drawing to render. Only supported by ProcessImage.
     *
     * @param extent the extent of the drawing to render, 0 or 1.
     */
    @Override
    public void setRenderExtent(final int extent) {
        // The type check comes first, so on other subclasses every value, valid or not, gets the
        // "does not support" message.
        if (!(this instanceof ProcessImage))
            throw new IllegalArgumentException("Class " + getClass().getSimpleName() + " does not support setting the extent");
        // Only 0 and 1 are accepted; e.g. 2 throws.
        if (extent != 0 && extent != 1)
            throw new IllegalArgumentException("This class only supports RENDER_EXTENT_ALL & RENDER_EXTENT_CROP_MARGINS, you passed in " + extent);
        renderExtent = extent;
    }

    @Override
    public String getRenderPages() {
        // Null until setRenderPages is called on a ProcessImage.
        return renderPages;
    }

    /**
     * Set which pages should be rendered. Only supported by ProcessImage.
     *
     * @param pages the pages to render.
     */
    @Override
    public void setRenderPages(final String pages) {
        if (!(this instanceof ProcessImage))
            throw new IllegalArgumentException("Class " + getClass().getSimpleName() + " does not support selecting pages to be generated.");
        // The page string is neither parsed nor validated here; null is stored as given.
        renderPages = pages;
    }
}
