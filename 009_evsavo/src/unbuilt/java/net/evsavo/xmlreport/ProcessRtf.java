package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Processes a template, loading it with data from a data source, and writes
 * the resulting document as RTF.
 */
public class ProcessRtf extends ProcessReport implements ProcessRtfAPI {
    /**
     * Create with the template to use.
     *
     * @param template           Source template stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessRtf(InputStream template) throws LicenseException, SetupException {
        // Reads the rtf.* and openxml.copy-metadata properties after the superclass has finished
        // constructing.
        super(template);
        canUseExternalBuilder();
    }

    /**
     * Create with the template and output streams to use.
     *
     * @param template           Source template stream.
     * @param output             Resulting output stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessRtf(InputStream template, OutputStream output) throws LicenseException, SetupException {
        super(template, output);
        canUseExternalBuilder();
    }

    /**
     * Create with the data, template and output streams to use.
     *
     * @param dataSource         Datasource to put into the resulting file.
     * @param template           Source template stream.
     * @param output             Resulting output stream.
     * @throws LicenseException  if no license was found.
     */
    public ProcessRtf(InputStream dataSource, InputStream template, OutputStream output) throws DataConnectionException, LicenseException, SetupException {
        super(dataSource, template, output);
        canUseExternalBuilder();
    }

    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    private ProcessRtf(ProcessRtf other, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // Private, so a duplicate is only made through duplicate(). The properties are not read
        // again here.
        super(other, output);
        copyAllTags= other.copyAllTags;
        extraPict = other.extraPict;
        copyMetadata = other.copyMetadata;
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
        return new ProcessRtf(this, output);
    }

    private void canUseExternalBuilder() {
        // When the property is missing, the default is the current field value, which is false at
        // this point.
        setCopyAllTags(Boolean.valueOf(EvsavoReports.getProperty("rtf.copy_unknown", Boolean.toString(copyAllTags))));
        setExtraPict(Boolean.valueOf(EvsavoReports.getProperty("rtf.extra_pict", Boolean.toString(extraPict))));

        // The key is openxml.copy-metadata even though this is the RTF report.
        final String s = EvsavoReports.getProperty("openxml.copy-metadata");
        // A missing or empty property keeps COPY_METADATA_IF_NO_DATASOURCE. A non-numeric value
        // throws NumberFormatException from the constructor.
        if ((s != null) && (s.length() > 0)) {
            copyMetadata = Integer.parseInt(s);
        }
    }

    /**
     * This class keeps its own copyMetadata field for these two methods.
     */
    public int getCopyMetadata() {
        return copyMetadata;
    }

    public void setCopyMetadata(int mode) {
        copyMetadata = mode;
    }

    /**
     * RTF reports always report TYP_RTF (1).
     */
    public int getReportType() {
        return ProcessReportAPI.TYP_RTF;
    }

    public String getReportTypeString() {
        return "rtf";
    }

    /**
     * Set copyAllTags. If true, all tags are copied into the output stream even
     * if they are unknown. Initialized from the rtf.copy_unknown property.
     */
    public void setCopyAllTags(boolean val) {
        copyAllTags = val;
    }

    /**
     * If true, all tags are copied into the output stream even if they are unknown.
     */
    public boolean isCopyAllTags() {
        return copyAllTags;
    }

    /**
     * The extra pict setting. Initialized from the rtf.extra_pict property, false by default.
     *
     * @see #setExtraPict(boolean)
     */
    public boolean isExtraPict() {
        return extraPict;
    }

    /**
     * Set the extra pict setting.
     */
    public void setExtraPict(boolean val) {
        extraPict = val;
    }


    private boolean copyAllTags;
    private boolean extraPict = false;
    /**
     * The field starts at 1 and can be overridden by the openxml.copy-metadata property.
     */
    private int copyMetadata = COPY_METADATA_IF_NO_DATASOURCE;
}
