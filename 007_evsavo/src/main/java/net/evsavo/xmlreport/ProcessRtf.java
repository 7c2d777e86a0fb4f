package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * RTF processor. Each public constructor reads the option defaults from EvsavoReports
 * properties.
 */
public class ProcessRtf extends ProcessReport implements ProcessRtfAPI {

    /**
     * Field initializers run before the constructor body. These values are therefore what
     * canUseExternalBuilder passes as property fallbacks.
     */
    private boolean copyAllTags = false;
    private boolean extraPict = false;
    /** Where we should copy metadata from. */
    private int copyMetadata = ProcessOpenXmlAPI.COPY_METADATA_IF_NO_DATASOURCE;

    /**
     * @see ProcessReport#ProcessReport(InputStream)
     */
    public ProcessRtf(InputStream inTemplate)  throws LicenseException, SetupException {
        super(inTemplate);
        canUseExternalBuilder();
    }

    /**
     * @see ProcessReport#ProcessReport(InputStream, OutputStream)
     */
    public ProcessRtf(InputStream inTemplate, OutputStream report)  throws LicenseException, SetupException {
        super(inTemplate, report);
        canUseExternalBuilder();
    }

    /**
     * @see ProcessReport#ProcessReport(InputStream, InputStream, OutputStream)
     */
    public ProcessRtf(InputStream xmlData, InputStream inTemplate, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, inTemplate, report);
        canUseExternalBuilder();
    }

    /**
     * Copies copyAllTags, extraPict and copyMetadata from src. canUseExternalBuilder is not called here, so properties are not
     * read again.
     */
    private ProcessRtf(ProcessRtf src, OutputStream out)  throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, out);
        this.copyAllTags = src.copyAllTags;
        this.extraPict = src.extraPict;
        this.copyMetadata = src.copyMetadata;
    }

    /**
     * @see ProcessReportAPIBase#duplicate(java.io.OutputStream)
     */
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessRtf(this, out);
    }

    private void canUseExternalBuilder() {
        String str;
        // Boolean.valueOf yields true only for "true" in any letter case. Any other property text
        // turns the option off.
        str = EvsavoReports.getProperty("rtf.copy_unknown", Boolean.toString(this.copyAllTags));
        setCopyAllTags(Boolean.valueOf(str));
        str = EvsavoReports.getProperty("rtf.extra_pict", Boolean.toString(this.extraPict));
        setExtraPict(Boolean.valueOf(str));

        str = EvsavoReports.getProperty("openxml.copy-metadata");
        // A missing or empty property keeps the current value. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException out of the constructor. The number is not
        // checked against the COPY_METADATA_* values.
        if (str != null && str.length() > 0)
          copyMetadata = Integer.parseInt(str);
    }

    /** Methods indicates whether and where we should copy the metadata information
     * from the template.
     * @return where we should copy metadata information from:
     * (COPY_METADATA_NEVER, COPY_METADATA_IF_NO_DATASOURCE, COPY_METADATA_ALWAYS)
     */
    public int getCopyMetadata() { return copyMetadata; }


    /**
     * @see #getCopyMetadata()
     * @param copy Where should we copy metadata information from:
     * (COPY_METADATA_NEVER, COPY_METADATA_IF_NO_DATASOURCE, COPY_METADATA_ALWAYS)
     */
    public void setCopyMetadata(int copy)  { copyMetadata = copy; }

    /** Report type can convert data into an RTF formatted document */
    public int getReportType() {
        return TYP_RTF;
    }

    public String getReportTypeString() {
        return "rtf";
    }

    public void setCopyAllTags(boolean val) {
        copyAllTags = val;
    }

    public boolean isCopyAllTags() {
        return copyAllTags;
    }

    public boolean isExtraPict() {
        return extraPict;
    }

    public void setExtraPict(boolean val) {
        extraPict = val;
    }
}
