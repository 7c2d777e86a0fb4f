/*
 * Binds the report engine to WordML templates and adds one setting, copyMetadata. Each public
 * constructor first lets ProcessReport load the streams, then overrides the default from the
 * openxml.copy-metadata property when that property is non-empty. The private copy constructor,
 * used by duplicate, takes the value from the original instead of rereading the property. As a
 * result, a value changed with setCopyMetadata carries over to the copy.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * This provides an API for the engine for WordML templates.<p>
 */
public class ProcessWordML extends ProcessReport implements ProcessWordMLAPI {
    /**
     * Default used when the property is absent or empty.
     */
    private int copyMetadata = 1;

    /**
     * @param in            The template as an OpenXML WordML file.
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessWordML(InputStream in) throws LicenseException, SetupException {
        super(in);
        getProperty();
    }

    /**
     * @param in       The template as an OpenXML WordML file.
     * @param out      The output report file you wish to write to.
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessWordML(InputStream in, OutputStream out) throws LicenseException, SetupException {
        super(in, out);
        getProperty();
    }

    /**
     * @param in       The template as an OpenXML WordML file.
     * @param data     The data (in XML) to merge into the template.
     * @param out      The output report file you wish to write to.
     * @throws DataConnectionException
     * @throws LicenseException if the license is not valid.
     * @throws SetupException if a setup error occurs.
     */
    public ProcessWordML(InputStream in, InputStream data, OutputStream out)
            throws DataConnectionException, LicenseException, SetupException {
        super(in, data, out);
        getProperty();
    }

    private ProcessWordML(ProcessWordML orig, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        super(orig, out);
        copyMetadata = orig.copyMetadata;
    }

    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessWordML(this, out);
    }

    // reads the copy-metadata setting from the configuration, if present
    private void getProperty() {
        String val = EvsavoReports.getProperty("openxml.copy-metadata");
        // An empty value is skipped; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if (val != null && val.length() > 0)
            copyMetadata = Integer.parseInt(val);
    }

    public int getCopyMetadata() {
        return copyMetadata;
    }

    public void setCopyMetadata(int copyMetadata) {
        this.copyMetadata = copyMetadata;
    }

    public int getReportType() {
        return ProcessReportAPI.TYP_WORD_ML;
    }

    /**
     * @return the type of report as a string.
     */
    public String getReportTypeString() {
        // Same string as the SpreadsheetML engine; getReportType distinguishes them.
        return "xml";
    }
}
