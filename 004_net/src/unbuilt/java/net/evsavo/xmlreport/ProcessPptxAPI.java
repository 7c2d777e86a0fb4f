package net.evsavo.xmlreport;

/**
 * The user-callable point of running a report to Pptx - Powerpoint (.pptx file).
 */
public interface ProcessPptxAPI extends ProcessReportAPI {
    /**
     * Used for (all formats) determining what type of report we using.
     * @return TYP_PPTX.
     */
    public int getReportType();
}
