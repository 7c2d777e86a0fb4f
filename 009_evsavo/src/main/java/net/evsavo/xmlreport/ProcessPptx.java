package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * PowerPoint OpenXml processor. All options and the openxml.* properties are handled in
 * ProcessOpenXml.
 */
public class ProcessPptx extends ProcessOpenXml implements ProcessPptxAPI {
    /**
     * Create a new object to create a formatted report from a template. The report will be saved in an internal
     *   byte[] and can be retrieved from getInternalResult().
     * @param pub a non-null stream containing the .pub file to process.
     */
    public ProcessPptx(InputStream pub) throws LicenseException, SetupException {
        // The openxml.* properties are applied by the ProcessOpenXml constructor.
        super(pub);
    }

    /**
     * Create a new object to create a formatted OpenXml document from a template. It will use the specified Stream
     *   for output (which will cause the setInternalResult and getInternalResult methods to be invalid)
     * @param pub a non-null stream containing the .pub file to process.
     * @param output the stream where the generated file will be written.
     */
    public ProcessPptx(InputStream pub, OutputStream output) throws LicenseException, SetupException {
        // Writes to the given stream instead of the internal result.
        super(pub, output);
    }

    /*
     * Used to create the "." versions.
     * @param pub a non-null stream containing the .pub file to process.
     * @param unzippedOutputFile if not null, a second input stream passed on to the base class.
     * @param output if not null, the stream where the generated file will be written.
     */
    public ProcessPptx(InputStream pub, InputStream unzippedOutputFile, OutputStream output)
            throws DataConnectionException, LicenseException, SetupException {
        // Passes both input streams and the output on to ProcessOpenXml.
        super(pub, unzippedOutputFile, output);
    }

    /**
     * helper private constructor
     * @param temp the original object to inherit from.
     * @param output where the result is going.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     * @throws SetupException
     */
    private ProcessPptx(ProcessPptx temp, OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Copies the OpenXml options from temp through ProcessOpenXml.
        super(temp, output);
    }

    /**
     * Builds from any ProcessReport. OpenXml options are copied only when the source is an OpenXml
     * processor.
     */
    public ProcessPptx(ProcessReport report)
            throws AlreadyProcessedException, LicenseException, SetupException {
        super(report);
    }

    /**
     * create a duplicate processor - only available after process() has been called (or a constructor passed data).
     * @param output the destination of the document (and it will be dependent on the type of file - which is dependent
     *   on the template file, not the requested output).
     * @return the new processor.
     * @throws AlreadyProcessedException if the generated report document was not previously supplied (either from
     *   the constructor or from the process() call), or if a sub class of this class already deleted it.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy goes to the new output and keeps the source's OpenXml options.
        return new ProcessPptx(this, output);
    }

    /**
     * The type of file being generated.
     * @return the type of file generated.
     */
    @Override
    public int getReportType() {
        // 10 is the pptx report type number.
        return ProcessReportAPI.TYP_PPTX;
    }

    /**
     * The type of file being generated - the text representation.
     * @return the type of file generated.
     */
    @Override
    public String getReportTypeString() {
        return "pptx";
    }
}
