package net.evsavo.xmlreport;

/**
 * Processes a template and its data to create a XLSX report.
 */
public interface ProcessXlsxAPI extends ProcessReportAPI {
    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType();

}
