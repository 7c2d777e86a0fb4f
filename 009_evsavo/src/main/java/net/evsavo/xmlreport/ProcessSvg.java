package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.util.LicenseException;

/**
 * Processes a template, loading it with data from a data source, and writes
 * the resulting document as SVG.
 */
public class ProcessSvg extends ProcessReport implements ProcessSvgAPI {


    /**
     * Create with the template to use.
     *
     * @param template           Source template stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessSvg(InputStream template) throws LicenseException, SetupException {
        // SVG reads no format properties, so the constructors only pass their arguments to the
        // superclass.
        super(template);
    }

    /**
     * Create with the template and output streams to use.
     *
     * @param template           Source template stream.
     * @param output             Resulting output stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessSvg(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    private ProcessSvg(ProcessSvg other, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Private, so a duplicate is only made through duplicate(). The output goes to the given
        // stream.
        super(other, output);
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
        return new ProcessSvg(this, output);
    }

    public int getReportType() {
        // SVG reports always report TYP_SVG (13).
        return ProcessReportAPI.TYP_SVG;
    }

    public String getReportTypeString() {
        // Returns ".svg.html" as it stands, with a leading dot and two parts, unlike the plain
        // type names of the other reports.
        return ".svg.html";
    }

    /**
     * Return true if this is a page based report (word, pdf, etc.) or false if not (e.g. excel).
     */
    public boolean isPageBasedReport() {
        // SVG output is treated as page based, like Word or PDF.
        return true;
    }

}
