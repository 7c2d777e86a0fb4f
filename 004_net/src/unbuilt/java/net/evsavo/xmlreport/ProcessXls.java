package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template and its data to create a XLS report.
 */
public class ProcessXls extends ProcessReport implements ProcessXlsAPI {
    /**
     * simple constructor
     *
     * @param template    the template document.
     * @param dataElement Our report is written to this Output Stream.
     */
    public ProcessXls(InputStream template, OutputStream dataElement) throws LicenseException, SetupException {
        // XLS output adds no settings of its own; all state lives in ProcessReport.
        super(template, dataElement);
    }

    /**
     * simple constructor
     *
     * @param template       the template document.
     * @param dataElement    the data for the report.
     * @param outputDocument Our report is written to this Output Stream.
     */
    public ProcessXls(InputStream template, InputStream dataElement, OutputStream outputDocument) throws DataSourceException, LicenseException, SetupException {
        super(template, dataElement, outputDocument);
    }

    /**
     * Constructor
     *
     * @param template the template document.
     */
    public ProcessXls(InputStream template) throws LicenseException, SetupException {
        super(template);
    }

    /**
     * Constructor - duplicate
     */
    private ProcessXls(ProcessXls one, OutputStream outputDocument) throws AlreadyProcessedException, LicenseException, SetupException {
        // Everything is taken from the source run through the super constructor; there is nothing
        // format-specific to copy.
        super(one, outputDocument);
    }

    /**
     * Creates another run of the report that writes its output into a different document.
     *
     * @param outputDocument Our report is written to this Output Stream
     * @return a ProcessReport object that can be used to create a report.
     * @throws AlreadyProcessedException
     *          The source ProcessReport has already created a report.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputDocument) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy writes to outputDocument. The super constructor may throw
        // AlreadyProcessedException if the source has already created a report.
        return new ProcessXls(this, outputDocument);
    }

    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType() {
        // This is the fixed type code for XLS output.
        return 5;
    }
}
