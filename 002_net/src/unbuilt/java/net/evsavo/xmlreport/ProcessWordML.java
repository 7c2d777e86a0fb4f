package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Process an XML Report, from XML to a Word Document Report.
 */
public class ProcessWordML extends ProcessReport implements ProcessWordMLAPI
{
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
    public ProcessWordML(InputStream tmplStream, OutputStream newStream) throws LicenseException, SetupException
    {
        // printSeparator() runs only after the base constructor has finished.
        super(tmplStream, newStream);
        printSeparator();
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
    public ProcessWordML(InputStream tmplStream) throws LicenseException, SetupException
    {
        super(tmplStream);
        printSeparator();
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
    public ProcessWordML(InputStream dataStream, InputStream tmplStream, OutputStream newStream) throws DataSourceException, LicenseException, SetupException
    {
        // The data stream is handed to the base class together with the template and output
        // streams.
        super(dataStream, tmplStream, newStream);
        printSeparator();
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
    private ProcessWordML(ProcessWordML old, OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // WordML holds no options of its own, so the base class copy is the whole duplicate.
        super(old, newStream);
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
        // The duplicate shares this job's setup and writes to newStream.
        return new ProcessWordML(this, newStream);
    }


    private void printSeparator()
    {
    }


    public int getReportType()
    {
        // This is 7, the WordML report type.
        return TYP_WORD_ML;
    }

}
