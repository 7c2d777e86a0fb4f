package net.evsavo.xmlreport;

/**
 * Open XML settings for docx output; adds only the report type.
 */
public interface ProcessDocxAPI extends ProcessOpenXmlAPI {
    /**
     * @return Returns the docx report type.
     */
    int getReportType();
}
