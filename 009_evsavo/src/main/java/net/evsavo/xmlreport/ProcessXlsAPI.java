package net.evsavo.xmlreport;

/**
 * This provides an API for the XLS engine.<p>
 */
public interface ProcessXlsAPI extends ProcessReportAPI {
    /**
     * Get the type of template being used.
     *
     * @return The type of template.
     */
    int getReportType();
}
