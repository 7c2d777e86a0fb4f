package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * The user-callable point of running a report to PPTX - Powerpoint (.pptx file).
 * <p>For details on each method, see the ProcessPptxAPI interface docs.
 */
public class ProcessPptx extends ProcessReport implements ProcessPptxAPI {

    /**
     * Constructor for a report engine upon a template.
     *
     * @param template the stream to read the template file from.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPptx(InputStream template) throws LicenseException, SetupException {
        // No applyConfig here, since this format has no settings of its own to read from config.
        super(template);
    }

    /**
     * Constructor for a report engine upon a template writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param output     the stream to write the formatted output to.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPptx(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
    }

    /**
     * Constructor for a report engine upon a template reading from the specified
     * XML data stream and, writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param input the stream to read the "live" data from.
     * @param output     the stream to write the formatted output to.
     * @throws DataSourceException      Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @throws LicenseException         If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException           A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPptx(InputStream template, InputStream input, OutputStream output) throws DataSourceException, LicenseException, SetupException {
        super(template, input, output);
    }

    /** Internal constructor used by duplicate. */
    private ProcessPptx(ProcessPptx from, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Has no fields of its own, so duplicate copies only what the base copy constructor
        // carries.
        super(from, output);
    }

    /** {@inheritDoc} */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Returns the base API type; callers needing ProcessPptxAPI must cast.
        return new ProcessPptx(this, output);
    }

    /** {@inheritDoc} */
    public int getReportType() {
        // Always TYP_PPTX (10).
        return TYP_PPTX;
    }
}
