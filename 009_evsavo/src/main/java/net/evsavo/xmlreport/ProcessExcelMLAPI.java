package net.evsavo.xmlreport;

/**
 * This provides an API for the SpreadsheetML engine.<p>
 */
public interface ProcessExcelMLAPI extends ProcessReportAPI {
    /**
     * Get the type of template being used.
     *
     * @return The type of template.
     */
    int getReportType();
}
