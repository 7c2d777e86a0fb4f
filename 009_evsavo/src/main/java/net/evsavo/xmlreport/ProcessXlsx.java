package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template, loading it with data from a data source, and writes
 * the resulting document as XLSX. Recalculation on open is turned on.
 */
public class ProcessXlsx extends ProcessOpenXml implements ProcessXlsxAPI {

    public ProcessXlsx(InputStream template) throws LicenseException, SetupException {
        // Every constructor turns recalculation on open on, so XLSX output is recalculated when
        // opened unless a caller turns it off afterwards.
        super(template);
        setRecalculateOnOpen(true);
    }

    public ProcessXlsx(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
        setRecalculateOnOpen(true);
    }

    public ProcessXlsx(InputStream dataSource, InputStream template, OutputStream output) throws DataConnectionException, LicenseException, SetupException {
        super(dataSource, template, output);
        setRecalculateOnOpen(true);
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    private ProcessXlsx(ProcessXlsx other, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Recalculation is turned on again here, so a source that turned it off still yields a
        // duplicate with it on.
        super(other, output);
        setRecalculateOnOpen(true);
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    public ProcessXlsx(ProcessReport other) throws AlreadyProcessedException, LicenseException, SetupException {
        // Accepts any ProcessReport, not only another ProcessXlsx, and still turns recalculation
        // on.
        super(other);
        setRecalculateOnOpen(true);
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param  output       the stream we are writing the results to
     * @return              the duplicate
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException if we have already run process on the template (or copy).
     */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // The duplicate goes through the private constructor, which keeps the given output stream.
        return new ProcessXlsx(this, output);
    }

    public int getReportType() {
        // XLSX reports always report TYP_XLSX (9).
        return ProcessReportAPI.TYP_XLSX;
    }

    public String getReportTypeString() {
        return "xlsx";
    }

}
