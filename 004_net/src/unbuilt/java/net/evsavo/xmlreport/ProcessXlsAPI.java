package net.evsavo.xmlreport;

/**
 * Processes a template and its data to create a XLS report.
 */
public interface ProcessXlsAPI extends ProcessReportAPI {
    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType();

}
