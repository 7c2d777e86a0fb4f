/*
 * Binds the report engine to binary .xls templates: constructors forward the template, optional
 * XML data and output streams to ProcessReport unchanged. The class itself only supplies the
 * report type, its "xls" label and a guard against embedded data. duplicate creates a new instance
 * from the original through ProcessReport's copy constructor, but with a new output stream.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * This provides an API for the engine for .xls templates.<p>
 */
public class ProcessXls extends ProcessReport implements ProcessXlsAPI {
    /**
     * @param in The template as an .xls file.
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessXls(InputStream in) throws LicenseException, SetupException {
        super(in);
    }

    /**
     * @param in       The template as an .xls file.
     * @param out      The output report file you wish to write to.
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessXls(InputStream in, OutputStream out) throws LicenseException, SetupException {
        super(in, out);
    }

    /**
     * @param in       The template as an .xls file.
     * @param data     The data (in XML) to merge into the template.
     * @param out      The output report file you wish to write to.
     * @throws DataConnectionException
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessXls(InputStream in, InputStream data, OutputStream out)
            throws DataConnectionException, LicenseException, SetupException {
        super(in, data, out);
    }

    private ProcessXls(ProcessXls orig, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        super(orig, out);
    }

    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // Callers must handle AlreadyProcessedException, which is raised by the superclass copy
        // constructor.
        return new ProcessXls(this, out);
    }

    public int getReportType() {
        return ProcessReportAPI.TYP_XLS;
    }

    /**
     * Sets the mode for handling embedded data (that is, what to do if there is an embedded ?data block).<p>
     *
     * @param mode What to do for embedded data blocks.
     * @throws IllegalArgumentException if the embedded XML data flag (0x10) is set.
     */
    public void setEmbededDataMode(int mode) {
        // Any mode with the DATA_MODE_EMBED bit set fails, whatever other flags accompany it;
        // other modes are not stored by this method.
        if ((mode & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the XLS format does not support embedded data");
    }

    /**
     * @return the type of report as a string.
     */
    public String getReportTypeString() {
        return "xls";
    }
}
