package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Process an XML Report, from XML to Excel (XLSX).
 */
public class ProcessXlsx extends ProcessReport implements ProcessXlsxAPI
{
    /** If copying SummaryInformation, what type to copy. */
    private int copyMetadata = 1;
    /** If true, the spreadsheet is recalculated when opened. */
    private boolean recalculateOnOpen = true;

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
    public ProcessXlsx(InputStream tmplStream, OutputStream newStream) throws LicenseException, SetupException
    {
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
    public ProcessXlsx(InputStream tmplStream) throws LicenseException, SetupException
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
    public ProcessXlsx(InputStream dataStream, InputStream tmplStream, OutputStream newStream) throws DataSourceException, LicenseException, SetupException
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
    private ProcessXlsx(ProcessXlsx old, OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        super(old, newStream);
        // Both options come from the old instance, not from settings, so changes made through
        // setters carry over.
        copyMetadata = old.copyMetadata;
        recalculateOnOpen = old.recalculateOnOpen;
    }

    private void readSettings()
    {
        // A missing or empty setting keeps the default of 1. A non-integer value throws
        // NumberFormatException out of the constructor.
        String sWeb = ReportLocale.getSetting("openxml.copy-metadata");
        if ((sWeb != null) && (sWeb.length() > 0))
            copyMetadata = Integer.parseInt(sWeb);
        // The same local is reused for the second setting, and neither value is needed afterward.
        sWeb = ReportLocale.getSetting("openxml.recalculate");
        // The text is trimmed and lowercased before comparing. For example, " TRUE " gives true,
        // while "yes" or "1" gives false. A missing or empty setting keeps the default true.
        if ((sWeb != null) && (sWeb.length() > 0))
            recalculateOnOpen = sWeb.toLowerCase().trim().equals("true");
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
        // The new instance writes to newStream and keeps this job's metadata and recalculation
        // options.
        return new ProcessXlsx(this, newStream);
    }


    public int getReportType()
    {
        // This is 9, the XLSX report type.
        return TYP_XLSX;
    }

    /**
     * Get if we copy/create the metadata values in SummaryInformation in the output.
     * @return how we copy/update the metadata.
     */
    public int getCopyMetadata()
    {
        return copyMetadata;
    }


    /**
     * Set if we copy/create the SummaryInformation metadata values in the output.
     *
     * @param copyMetadata how we copy/update the metadata.
     */
    public void setCopyMetadata(int copyMetadata)
    {
        // The value is stored as given, with no check against a set of allowed types.
        this.copyMetadata = copyMetadata;
    }

    /**
     * This is not currently supported.
     * @return false always.
     */
    public boolean isChartsAsCharts()
    {
        // This always returns false, whatever was passed to setChartsAsCharts.
        return false;
    }

    /**
     * This is not currently supported.
     * @param chartsAsCharts ignored.
     */
    public void setChartsAsCharts(boolean chartsAsCharts)
    {
    }

    public boolean isRecalculateOnOpen()
    {
        return recalculateOnOpen;
    }

    public void setRecalculateOnOpen(boolean recalculateOnOpen)
    {
        this.recalculateOnOpen = recalculateOnOpen;
    }
}
