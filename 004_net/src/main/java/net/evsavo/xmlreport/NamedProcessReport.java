package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.util.LicenseException;

/**
 * This ProcessReport interface implementation is used to present a named report template to the
 * engine as a generic type (à la a Word doc).
 */
public class NamedProcessReport extends net.evsavo.xmlreport.ProcessReport implements net.evsavo.xmlreport.ProcessReportInfo {
  /**
   * Only name and format are set by the constructors shown. Title, options and scale keep their
   * default values unless copied from another instance.
   */
  private String name;
  private int format;
  private String title;
  private int options;
  private int scale;

  /**
   * @param body the report template data.
   * @param rtfWorkTxt optional - the name for this report template; "none-specified" is used if null.
   */
  public NamedProcessReport(InputStream body, String rtfWorkTxt) throws LicenseException, SetupException {
    // Passes no output stream, so this report has nowhere to write.
    super(body, null);
    if (rtfWorkTxt == null)
      name = "none-specified";
    else
      name = rtfWorkTxt;
    // This value is what getIndex returns.
    format = 1;
  }

  /**
   * Implementation of duplicate. The passed output stream is not used.<br>
   *
   * @throws net.evsavo.xmlreport.AlreadyProcessedException
   * @throws net.evsavo.util.LicenseException
   * @throws net.evsavo.xmlreport.SetupException
   * @see net.evsavo.xmlreport.ProcessReportAPI
   */
  public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
    // The copy constructor passes null for the output stream, so out is dropped.
    return new NamedProcessReport(this);
  }

  /**
   * Used internally - implementation - do not call or override.
   *
   * @param pri the instance to copy.
   */
  public NamedProcessReport(NamedProcessReport pri) throws LicenseException, AlreadyProcessedException, SetupException {
    // Copies every field, so a duplicate reports the same name and format as its source.
    super(pri, null);
    format = pri.format;
    title = pri.title;
    scale = pri.scale;
    name = pri.name;
    options = pri.options;
  }

  /**
   * Get the type of report to create.
   *
   * @return the report type.
   */
  public int getReportType() {
    // A fixed report type code. It does not depend on the template.
    return 11;
  }

  /**
   * Get the type of report to create, as a string.
   *
   * @return the report type (that of getReportType).
   */
  public String getReportTypeString() {
    return "printer";
  }

  /**
   * Get the number of inner reports.
   *
   * @return always 0.
   */
  public int getCount() {
    // Always 0, because a named report has no inner reports.
    return 0;
  }

  /**
   * Get the internal name for the report.
   *
   * @return the name - "none-specified" if none set.
   */
  public String getName2() {
    return name;
  }

  /**
   * Get the format value stored for this report.
   *
   * @return the format value.
   */
  public int getIndex() {
    return format;
  }

}
