package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * This is the root class for the reporting engine for Excel templates.<br>
 */
public class ProcessExcelML extends ProcessReport implements ProcessExcelMLAPI {
  /**
   * All constructors delegate to ProcessReport. The three-argument form can also throw
   * DataSourceException while reading the data stream.
   */
  public ProcessExcelML(InputStream data) throws LicenseException, SetupException {
    super(data);
  }

  public ProcessExcelML(InputStream data, OutputStream out) throws LicenseException, SetupException {
    super(data, out);
  }

  public ProcessExcelML(InputStream data, InputStream xml, OutputStream out) throws DataSourceException, LicenseException, SetupException {
    super(data, xml, out);
  }

  /**
   * Implementation of duplicate.<br>
   *
   * @throws net.evsavo.xmlreport.AlreadyProcessedException
   * @throws net.evsavo.util.LicenseException
   * @throws net.evsavo.xmlreport.SetupException
   * @see ProcessReportAPI
   */
  public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
    // The copy gets the new output stream but otherwise shares the template state held by
    // ProcessReport.
    return new ProcessExcelML(this, out);
  }

  /**
   * Used internally - implementation - do not call or override.
   *
   * @param pri the instance to copy.
   */
  private ProcessExcelML(ProcessExcelML pri, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
    // Private, so duplicate is the only way to make a copy.
    super(pri, out);
  }

  /**
   * Get the type of report to create.
   *
   * @return the report type.
   */
  public int getReportType() {
    // A fixed report type code that selects the Excel output path.
    return 6;
  }
}
