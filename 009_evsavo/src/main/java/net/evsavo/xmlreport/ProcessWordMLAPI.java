package net.evsavo.xmlreport;

/**
 * This provides an API for the WordML engine.<p>
 */
public interface ProcessWordMLAPI extends ProcessReportAPI {

    /**
     * Get the type of template being used.
     *
     * @return The type of template.
     */
    int getReportType();
}
