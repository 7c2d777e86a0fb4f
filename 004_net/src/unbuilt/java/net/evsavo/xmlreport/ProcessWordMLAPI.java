package net.evsavo.xmlreport;

/**
 * Processes a template and its data to create a WordML report.
 */
public interface ProcessWordMLAPI extends ProcessReportAPI {
    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType();

}
