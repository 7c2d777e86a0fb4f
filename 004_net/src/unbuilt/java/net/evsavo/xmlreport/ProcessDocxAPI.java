package net.evsavo.xmlreport;

/**
 * This is the API for the reporting engine for Docx templates.<br/>
 */
public interface ProcessDocxAPI extends ProcessReportAPI {
  /**
   * Get the type of report to create.
   *
   * @return the report type.
   */
  int getReportType();
}
