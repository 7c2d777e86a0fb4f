package net.evsavo.xmlreport;

/**
 * Open XML settings for pptx output. The chart and recalculation options have no effect there.
 */
public interface ProcessPptxAPI extends ProcessOpenXmlAPI {
    /**
     * @return Returns the pptx report type.
     */
    int getReportType();
}
