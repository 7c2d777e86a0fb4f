package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * Runs reports whose template is in the ExcelML format.
 */
public class ProcessExcelML extends ProcessReport implements ProcessExcelMLAPI {
    /**
     * Constructor.
     *
     * @param is Input stream holding an Excel report.
     */
    public ProcessExcelML(InputStream is) throws LicenseException, SetupException {
        // No format settings of its own, so the constructors only pass the streams to the base
        // class and read no config.
        super(is);
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding an Excel report.
     * @param os Output stream to write the result to.
     */
    public ProcessExcelML(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding an Excel report.
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessExcelML(InputStream is, InputStream ds, OutputStream fos) throws DataSourceException, LicenseException, SetupException {
        super(is, ds, fos);
    }

    /**
     * Used internally to make a copy with a different output stream. Should
     * only be called after the template and data source are all loaded.
     * This should be a copy of source just before process() is called.
     * This allows re-use of the expensive parts - same template and datasource.
     *
     * @param report Document from here is copied.
     * @param os     Output stream to write the result to.
     */
    private ProcessExcelML(ProcessExcelML report, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        // Nothing to copy here beyond what the base copy constructor takes from the source.
        super(report, os);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy shares the template and data source with this object and writes to os instead.
        return new ProcessExcelML(this, os);
    }

    /**
     * @return Returns the ExcelML report type.
     */
    public int getReportType() {
        // Fixed type ID for ExcelML output.
        return 6;
    }
}
