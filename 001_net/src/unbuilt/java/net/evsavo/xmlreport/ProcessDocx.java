package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Takes a docx template and business data and processes them to create a new document.<br>
 *
 */
public class ProcessDocx extends ProcessOpenXmlBase implements ProcessDocxAPI
{

    /**
     * Create new instance of ProcessDocx reading the template from the stream. Call {@link #processSetup} immediately after
     * creating the instance.
     *
     * @param is the stream to read the template from.
     * @throws LicenseException if there is a license error.
     * @throws SetupException   if there are errors during setup.
     */
    public ProcessDocx(InputStream is) throws LicenseException, SetupException
    {
        // As with every constructor here, processSetup must be called before the instance is used.
        super(is);
    }

    /**
     * Create new instance of ProcessDocx reading the <b>template</b> from the stream and writing the <b>report</b> to out.
     * Call {@link #processSetup} immediately after creating the instance.
     *
     * @param is  the stream to read the template from.
     * @param out the stream to write the report to.
     * @throws LicenseException if there is a license error.
     * @throws SetupException   if there are errors during setup.
     */
    public ProcessDocx(InputStream is, OutputStream out) throws LicenseException, SetupException
    {
        super(is, out);
    }

    /**
     * Create new instance of ProcessDocx reading the <b>template</b> and <b>data</b> from the streams and writing the <b>report</b>
     * to out. Call {@link #processSetup} immediately after creating the instance.
     *
     * @param inTemplate the stream to read the template from.
     * @param inData     the stream to read the business data from.
     * @param out        the stream to write the report to.
     * @throws net.evsavo.env.DataConnectionException if there is a data connection error.
     * @throws LicenseException if there is a license error.
     * @throws SetupException   if there are errors during setup.
     */
    public ProcessDocx(InputStream inTemplate, InputStream inData, OutputStream out) throws DataConnectionException, LicenseException, SetupException
    {
        // The data stream is supplied at construction, which is why this form can also throw
        // DataConnectionException.
        super(inTemplate, inData, out);
    }

    /**
     * Copy a report that was already set up.
     *
     * @param other the other report.
     * @param out the stream to write the report to.
     * @throws LicenseException if there is a license error.
     * @throws SetupException   if there are errors during setup.
     * @throws AlreadyProcessedException if other was already processed.
     */
    private ProcessDocx(ProcessDocx other, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // Private, so copies are made only through duplicate. The other report must already be set
        // up and not yet processed.
        super (other, out);
    }

    /**
     * Copy this report, which was already set up.
     *
     * @param out the stream to write the report to.
     * @throws LicenseException if there is a license error.
     * @throws SetupException   if there are errors during setup.
     * @throws AlreadyProcessedException if this was already processed.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // The copy starts from this instance's setup but writes to out, so one set-up template can
        // produce several reports.
        return new ProcessDocx(this, out);        
    }

    
    /**
     * Return the type of document the template is.
     *
     * @return the type of document the template is.
     */
    @Override
    public int getReportType()
    {
        // Fixed for the class, so duplicates, which are also ProcessDocx instances, report the
        // same 8.
        return 8;
    }

}
