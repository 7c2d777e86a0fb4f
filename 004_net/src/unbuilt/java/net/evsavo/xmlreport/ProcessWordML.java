package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template and its data to create a WordML report.
 */
public class ProcessWordML extends ProcessReport implements ProcessWordMLAPI {
    /**
     * simple constructor
     *
     * @param template    the template document.
     * @param dataElement Our report is written to this Output Stream.
     */
    public ProcessWordML(InputStream template, OutputStream dataElement) throws LicenseException, SetupException {
        super(template, dataElement);
        // initialize is empty. It runs after super in each public constructor, so WordML-specific
        // setup placed there sees a fully built base.
        initialize();
    }

    /**
     * simple constructor
     *
     * @param template       the template document.
     * @param dataElement    the data for the report.
     * @param outputDocument Our report is written to this Output Stream.
     */
    public ProcessWordML(InputStream template, InputStream dataElement, OutputStream outputDocument) throws DataSourceException, LicenseException, SetupException {
        super(template, dataElement, outputDocument);
        initialize();
    }

    /**
     * Constructor
     *
     * @param template the template document.
     */
    public ProcessWordML(InputStream template) throws LicenseException, SetupException {
        super(template);
        initialize();
    }

    /**
     * Constructor - duplicate
     */
    private ProcessWordML(ProcessWordML one, OutputStream outputDocument) throws AlreadyProcessedException, LicenseException, SetupException {
        // initialize is not called here. All state comes from the source run through the super
        // constructor.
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
        return new ProcessWordML(this, outputDocument);
    }


    /**
     * init (called by constructors).
     */
    private void initialize() {
    }

    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType() {
        // This is the fixed type code for WordML output.
        return 7;
    }
}
