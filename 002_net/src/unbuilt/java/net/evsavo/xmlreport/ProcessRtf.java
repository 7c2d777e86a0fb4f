package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Process an XML Report, from XML to RTF Report.
 */
public class ProcessRtf extends ProcessReport implements ProcessRtfAPI
{
    /** If true, copy tags we don't recognize. */
    private boolean copyAllTags;
    /** if true, add an extra picture to the header. */
    private boolean extraPict;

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
    public ProcessRtf(InputStream tmplStream, OutputStream newStream) throws LicenseException, SetupException
    {
        // Settings are read after super, so they can override the field defaults.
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
    public ProcessRtf(InputStream tmplStream) throws LicenseException, SetupException
    {
        // The template-only constructor reads the same settings as the others.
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
    public ProcessRtf(InputStream dataStream, InputStream tmplStream, OutputStream newStream) throws DataSourceException, LicenseException, SetupException
    {
        // The data-stream constructor also reads settings after the base setup.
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
    private ProcessRtf(ProcessRtf old, OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // This does not call readSettings(). Values set on the old instance, even if they differ
        // from the settings, carry over unchanged.
        super(old, newStream);
        copyAllTags = old.copyAllTags;
        extraPict = old.extraPict;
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
        // The new instance writes to newStream and keeps this instance's RTF options.
        return new ProcessRtf(this, newStream);
    }

    private void readSettings()
    {
        // The current field value is the fallback, so a missing setting keeps false.
        // Boolean.valueOf is true only for "true" in any case. Any other text, such as "yes",
        // gives false.
        setCopyAllTags(Boolean.valueOf(ReportLocale.getSettingOrDefault("rtf.copy_unknown", new Boolean(copyAllTags).toString())));
        // This follows the same rule as rtf.copy_unknown, so a missing or unrecognised setting
        // leaves extraPict false.
        setExtraPict(Boolean.valueOf(ReportLocale.getSettingOrDefault("rtf.extra_pict", new Boolean(extraPict).toString())));
    }


    public int getReportType()
    {
        // This is 1, the RTF report type.
        return TYP_RTF;
    }

    public void setCopyAllTags(boolean copyAllTags)
    {
        this.copyAllTags = copyAllTags;
    }

    public boolean isCopyAllTags()
    {
        return copyAllTags;
    }

    public boolean isExtraPict()
    {
        return extraPict;
    }

    public void setExtraPict(boolean extraPict)
    {
        this.extraPict = extraPict;
    }
}
