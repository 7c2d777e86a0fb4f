package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * This is the class you can call to read in a report template and generate a report document from it.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {

    private boolean useMargins = false;
    private boolean showHeaders = false;
    private boolean breakPage = false;
    private boolean useSoftEoln = true;
    /**
     * Default font name. On Windows, loadSettings() replaces it with "Courier New", and the
     * txt.font_name property overrides either value.
     */
    private String font = "Courier";
    // font size stored in 2*pts to match docx.
    private int fontSizeTenths = 24;


    /**
     * Creates a Evsavo report processor.
     * <p>
     * This is created from a DOC, RTF, or HTML template, and generates a Txt document. It must be called
     * before any other call is made (this is first created by a constructor).
     * </p>
     *
     * @param inputStream This is the report template, in the same format as the output report. For an HTML report
     *                    this is the HTML template.
     * @throws LicenseException      If it is an evaluation version and it is expired (in this case, the template passes preliminary verification but report
     *                               generation is not allowed).
     * @throws net.evsavo.xmlreport.SetupException   General setup errors (such as templates not being set or ready for processing).
     */
    public ProcessTxt(final InputStream inputStream) throws LicenseException, SetupException {
        super(inputStream);
        // Java runs the field initializers once super() returns, so loadSettings() sees the
        // declared defaults above. Any txt.* property that is set then replaces them.
        loadSettings();
    }

    /**
     * Creates a Evsavo report processor.
     * <p>This is created from a DOC, RTF, or HTML template, and generates a Txt document. It must be called
     * before any other call is made (this is first created by a constructor).</p>
     *
     * @param inputStream  This is the report template, in the same format as the output report. For an HTML report
     *                     this is the HTML template.
     * @param outputStream The output report will be written to this stream when the file is
     *                     actually built.
     * @throws LicenseException      If it is an evaluation version and it is expired (in this case, the template passes preliminary verification but report
     *                               generation is not allowed).
     * @throws net.evsavo.xmlreport.SetupException   General setup errors (such as templates not being set or ready for processing).
     */
    public ProcessTxt(final InputStream inputStream, final OutputStream outputStream) throws LicenseException,
            SetupException {
        super(inputStream, outputStream);
        // Runs after super() for the same reason as in the single-stream constructor.
        loadSettings();
    }

    /**
     * Creates a Evsavo report processor.
     * <p>This is created from a DOC, RTF, or HTML template, and generates a Txt document.. It must be called
     * before any other call is made (this is first created by a constructor).</p>
     *
     * @param inputStream  This is the report template, in the same format as the output report. For an HTML report
     *                     this is the HTML template.
     * @param dataStream   This is the report data, in XML or UDT form, with any suppliment data in the
     *                     ZIP format of UDT (zip with a UDT2 file inside). Passing a UDT or zip file into
     *                     processDataXml() will return the appropriate value(s). If you have object
     *                     data you wish to render (such as Hibernate POJO objects) you should convert them to an
     *                     appropriate data format (say, XML, JSON, or Excel).
     * @param outputStream The output report will be written to this stream when the file is
     *                     actually built.
     * @throws DataConnectionException If the data stream cannot be read.
     * @throws LicenseException      If it is an evaluation version and it is expired (in this case, the template passes preliminary verification but report
     *                               generation is not allowed).
     * @throws net.evsavo.xmlreport.SetupException   General setup errors (such as templates not being set or ready for processing).
     */
    public ProcessTxt(final InputStream inputStream, final InputStream dataStream, final OutputStream outputStream)
            throws DataConnectionException, LicenseException, SetupException {
        super(inputStream, dataStream, outputStream);
        // Runs after super() for the same reason as in the single-stream constructor.
        loadSettings();
    }

    /**
     * Copy constructor used only by duplicate(). It does not call loadSettings(), so the copy
     * keeps any setter changes made on the original rather than re-reading the properties.
     */
    private ProcessTxt(final ProcessTxt original, final OutputStream os)
        throws AlreadyProcessedException, LicenseException, SetupException {
        super(original, os);

        // These six fields are all the text-specific state. A new field added to this class must
        // also be copied here, or duplicates will fall back to its initializer.
        useMargins = original.useMargins;
        showHeaders = original.showHeaders;
        breakPage = original.breakPage;
        useSoftEoln = original.useSoftEoln;
        font = original.font;
        fontSizeTenths = original.fontSizeTenths;
    }

    /**
     * This can be used to create multiple reports from the same template without reparsing the template.
     * You will have to call setBaseDirectory again on the new template, this does not copy that.
     * This cannot be called AFTER process*() is called.
     *
     * @param outputStream The stream to write the new report file to.
     * @return A duplicate reportProcesser which can be used to process a second report with the same template. The template structure itself will not be
     *         reprocessed--any data you read in is duplicated.
     * @throws AlreadyProcessedException Thrown if you call this after the process*(DataSourceProvider) method.
     * @throws LicenseException      If it is an evaluation version and it is expired (in this case, the template passes preliminary verification but report
     *                               generation is not allowed).
     * @throws net.evsavo.xmlreport.SetupException   General setup errors (such as templates not being set or ready for processing).
     */
    @Override
    public ProcessReportAPIBase duplicate(final OutputStream outputStream) throws AlreadyProcessedException,
            LicenseException, SetupException {
        // The result is a ProcessTxt, but it is returned as the base interface type. Whether a
        // used processor is rejected is decided in the superclass copy constructor.
        return new ProcessTxt(this, outputStream);
    }


    // Reads the txt.* settings from the EvsavoReports properties.
    private void loadSettings() {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other property
        // text turns the flag off. An absent key falls back to the string form of the default
        // passed here.
        setUseMargins(Boolean.valueOf(EvsavoReports.getProperty("txt.use_margins",
                new Boolean(useMargins).toString())));
        setShowHeaders(Boolean.valueOf(EvsavoReports.getProperty("txt.show_headers",
                new Boolean(showHeaders).toString())));
        setBreakPage(Boolean.valueOf(EvsavoReports.getProperty("txt.break_page",
                new Boolean(breakPage).toString())));
        setUseSoftEoln(Boolean.valueOf(EvsavoReports.getProperty("txt.use_soft_eoln",
                new Boolean(useSoftEoln).toString())));
        // This must come before the txt.font_name lookup so that a configured name still wins on
        // Windows. Swapping the two steps would overwrite the configured name.
        if (SystemWrapper.isWindows())
            font = "Courier New";
        font = EvsavoReports.getProperty("txt.font_name", font);
        String s = EvsavoReports.getProperty("txt.font_size");
        // The property uses the same units as setFontSize(): for example, "240" stores 24. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        if ((s != null) && (s.length() > 0))
            fontSizeTenths = Integer.parseInt(s) / 10;
    }

    /**
     * @return The Evsavo.REPORT_TYPE_* report format for the input template.
     */
    @Override
    public int getReportType() {
        // The value is fixed for this class, whatever format the template was read from.
        return 4;
    }

    public String getReportTypeString() {
        return "txt";
    }

    /**
     * @return True if the output report is designed to print, false if it is designed for viewing online.
     */
    @Override
    public boolean isPageBasedReport() {
        // Fixed for this class: every TXT report is treated as page based.
        return true;
    }

    // 0x10 is the embedded data flag, which TXT output cannot hold.
    public void setEmbededDataMode(int dataMode) {
        // Nothing is stored here. A mode without the 0x10 bit, such as 0x01, returns with no
        // effect.
        if ((dataMode&0x10)!=0)
            throw new IllegalArgumentException("the TXT format does not support embedded data");
    }

    @Override
    public boolean isUseMargins() {
        return useMargins;
    }

    @Override
    public void setUseMargins(final boolean b) {
        useMargins = b;
    }

    @Override
    public boolean isUseSoftEoln() {
        return useSoftEoln;
    }

    @Override
    public void setUseSoftEoln(final boolean b) {
        useSoftEoln = b;
    }

    @Override
    public boolean isShowHeaders() {
        return showHeaders;
    }

    @Override
    public void setShowHeaders(final boolean b) {
        showHeaders = b;
    }

    @Override
    public boolean isBreakPage() {
        return breakPage;
    }

    @Override
    public void setBreakPage(final boolean b) {
        breakPage = b;
    }

    @Override
    public String getFont() {
        return font;
    }

    @Override
    public void setFont(final String font) {
        // No check is made, so a null name is stored as is and later returned by adjustFontName().
        this.font = font;
    }

    @Override
    public int getFontSize() {
        // The public size is ten times the stored value: 24 is reported as 240.
        return fontSizeTenths * 10;
    }

    @Override
    public void setFontSize(final int size) {
        // Integer division drops the last digit: setFontSize(245) stores 24, and getFontSize()
        // then returns 240.
        fontSizeTenths = size / 10;
    }

    // Text output always uses the one configured font.
    protected String adjustFontName(final DocHeader header, final int section) {
        // The header and section arguments are ignored, so every run of text gets the same name.
        return font;
    }

    // Text output always uses the one configured font size.
    @Override
    public int adjustFontSize(final int sizeTenths) {
        // The argument is ignored, and this returns the stored value (24 by default), not the
        // tenfold value that getFontSize() reports.
        return fontSizeTenths;
    }
}
