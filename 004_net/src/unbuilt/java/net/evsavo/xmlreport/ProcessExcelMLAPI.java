package net.evsavo.xmlreport;

/**
 * This is the API for the reporting engine for Excel templates in XML format.<br/>
 */
public interface ProcessExcelMLAPI extends ProcessReportAPI {
  /**
   * Get the type of report to create.
   *
   * @return the report type.
   */
  public int getReportType();
}
