package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocumentSettings;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * Process an XML Report, from XML to TXT Report.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI
{
    /** If true, use the margin text from the template. */
    private boolean useMargins = false;
    /** If true, use the header/footer text from the template. */
    private boolean showHeaders = false;
    /** if true, break to new page after every page. */
    private boolean breakPage = false;
	/** If true, use soft end of line characters. */
	private boolean useSoftEoln = true;

    /** The font name to use. Default is Courier New for windows, Courier elsewhere. */
    private String font = "Courier";
    /** The font size code to use. getFontSize() returns 10 times this value. Default is 24. */
    private int fontSizeCode = 24;
    /**
     * Setup for output to a stream.
     *
     * @param tmplStream stream to read template document from
     * @param newStream  new stream to write report to
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessTxt(InputStream tmplStream, OutputStream newStream) throws LicenseException, SetupException
    {
        // Settings are read after super, so they override the field defaults.
        super(tmplStream, newStream);
        readSettings();
    }

    /**
     * Setup for reading a template.
     *
     * @param tmplStream stream to read template document from
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessTxt(InputStream tmplStream) throws LicenseException, SetupException
    {
        super(tmplStream);
        readSettings();
    }


    /**
     * Called to setup for creating the report when you also have a DataSource.
     *
     * @param dataStream source of data for the report
     * @param tmplStream stream to read template document from
     * @param newStream  new stream to write report to
     * @throws net.evsavo.env.DataSourceException
     *
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessTxt(InputStream dataStream, InputStream tmplStream, OutputStream newStream) throws DataSourceException, LicenseException, SetupException
    {
        super(dataStream, tmplStream, newStream);
        readSettings();
    }

    /**
     * Called to setup to duplicate a print job (this is used when you are printing a bunch of
     * reports that are all exactly the same, other than data).
     *
     * @param old       the previous instance of ProcessReport used to do the last report needed
     * @param newStream new stream for this next report.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    private ProcessTxt(ProcessTxt old, OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // All six options are copied from the old instance rather than read again from settings.
        // Setters used on the old instance therefore carry into the duplicate.
        super(old, newStream);
        useMargins = old.useMargins;
        showHeaders = old.showHeaders;
        breakPage = old.breakPage;
        useSoftEoln = old.useSoftEoln;
        font = old.font;
        fontSizeCode = old.fontSizeCode;
    }


    /**
     * Duplicate this instance of print job.
     *
     * @param newStream stream to write the data to
     * @return ProcessReportAPI instance ready to process a new report.
     * @throws AlreadyProcessedException report being processed hasn't been closed.
     */
    public ProcessReportAPIBase duplicate(OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        return new ProcessTxt(this, newStream);
    }

    private void readSettings()
    {
        // The current field value is the fallback for each setting, so a missing entry keeps the
        // field default. Only "true" in any case gives true.
        setUseMargins(Boolean.valueOf(ReportLocale.getSettingOrDefault("txt.use_margins", new Boolean(useMargins).toString())));
        setShowHeaders(Boolean.valueOf(ReportLocale.getSettingOrDefault("txt.show_headers", new Boolean(showHeaders).toString())));
        setBreakPage(Boolean.valueOf(ReportLocale.getSettingOrDefault("txt.break_page", new Boolean(breakPage).toString())));
		// The default here is true, so only an explicit non-"true" setting turns soft end of line
		// off.
		setUseSoftEoln(Boolean.valueOf(ReportLocale.getSettingOrDefault("txt.use_soft_eoln", new Boolean(useSoftEoln).toString())));

        // The platform font is chosen before txt.font_name is read, so an explicit setting always
        // wins over it.
        if (SystemWrapper.isWindows())
            font = "Courier New";
        font = ReportLocale.getSettingOrDefault("txt.font_name", font);
        // A missing or empty setting leaves the code at 24, which getFontSize() reports as 240.
        String sfs = ReportLocale.getSetting("txt.font_size");
        // The setting is divided by 10 and truncated. For example, "240" gives 24 and "245" also
        // gives 24. A non-numeric value throws NumberFormatException out of the constructor.
        if ((sfs != null) && (sfs.length() > 0))
            fontSizeCode = Integer.parseInt(sfs) / 10;
    }


    public int getReportType()
    {
        return TYP_TXT;
    }

    public boolean isUseMargins()
    {
        return useMargins;
    }

    /**
     * If true, the margin text from the template will be included in the output.
     *
     * @param useMargins
     */
    public void setUseMargins(boolean useMargins)
    {
        this.useMargins = useMargins;
    }

	public boolean isUseSoftEoln()
	{
		return useSoftEoln;
	}

	/**
	 * If true, soft eoln chars are used. Default is true.
	 *
	 * @param useSoftEoln 'true' to use soft eoln (default) or 'false' to use eoln.
	 */
	public void setUseSoftEoln(boolean useSoftEoln)
	{
		this.useSoftEoln = useSoftEoln;
	}


	public boolean isShowHeaders()
    {
        return showHeaders;
    }

    /**
     * If true, the header and footer text from the template will be included in the output.
     *
     * @param showHeaders
     */
    public void setShowHeaders(boolean showHeaders)
    {
        this.showHeaders = showHeaders;
    }

    public boolean isBreakPage()
    {
        return breakPage;
    }

    /**
     * If true, a page break will be inserted after every page.
     *
     * @param breakPage
     */
    public void setBreakPage(boolean breakPage)
    {
        this.breakPage = breakPage;
    }

    /**
     * The font name to use. Default is Courier New for windows, Courier elsewhere.
     *
     * @return font name.
     */
    public String getFont()
    {
        return font;
    }

    /**
     * The font name to use. Default is Courier New for windows, Courier elsewhere.
     *
     * @param font font name.
     */
    public void setFont(String font)
    {
        this.font = font;
    }

    /**
     * The font size to use, 10 times the font size code.
     *
     * @return font size.
     */
    public int getFontSize()
    {
        // This is ten times the stored code, so the default 24 is returned as 240.
        return fontSizeCode * 10;
    }

    /**
     * The font size to use, 10 times the font size code.
     *
     * @param fontSize font size.
     */
    public void setFontSize(int fontSize)
    {
        // Integer division drops the last digit. For example, 125 is stored as 12 and read back as
        // 120, and -15 becomes -1.
        this.fontSizeCode = fontSize / 10;
    }

    /**
     * The incoming settings and original font are ignored, so every run of text uses the one
     * configured font.
     */
    protected String adjustFontName(DocumentSettings ds, int origName)
    {
        return font;
    }

    /**
     * The original size is ignored. The result is the stored code, not getFontSize(); with the
     * default, this is 24, not 240.
     */
    protected int adjustFontSize(int origSize)
    {
        return fontSizeCode;
    }
}
