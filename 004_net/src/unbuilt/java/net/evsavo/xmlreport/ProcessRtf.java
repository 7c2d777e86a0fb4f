package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * The user-callable point of running a report to RTF.<br>
 * <br>
 * For details on each method, see the ProcessRtfAPI interface docs.
 */

public class ProcessRtf extends ProcessReport implements ProcessRtfAPI {
    /**
     * Both flags default to false when config has no value for them.
     */
    private boolean copyAllTags = false;
    private boolean extraPict = false;
      
  /**
   * Constructor for a report engine upon a template.
   *
   * @param template the stream to read the template file from.
   * @exception LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
   * @exception SetupException    A problem setting up the resulting report (bad properties, etc).
   */
  public ProcessRtf(InputStream template) throws LicenseException, SetupException   {
    super(template);
    applyConfig();
  }

  /**
   * Constructor for a report engine upon a template writing to the specified output stream.
   *
   * @param template     the stream to read the template file from.
   * @param output     the stream to write the formatted output to.
   * @exception LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
   * @exception SetupException    A problem setting up the resulting report (bad properties, etc).
   */
  public ProcessRtf(InputStream template, OutputStream output) throws LicenseException, SetupException   {
    super(template, output);
    applyConfig();
  }

  /**
   * Constructor for a report engine upon a template reading from the specified XML data stream and,
   * writing to the specified output stream.
   *
   * @param template     the stream to read the template file from.
   * @param input the stream to read the "live" data from.
   * @param output     the stream to write the formatted output to.
   * @exception DataSourceException      Something was wrong w/ the specified data source (file not found, invalid data, etc)
   * @exception LicenseException         If the license key is invalid or cannot be loaded, this is thrown.
   * @exception SetupException           A problem setting up the resulting report (bad properties, etc).
   */
  public ProcessRtf(InputStream template, InputStream input, OutputStream output) throws DataSourceException, LicenseException, SetupException   {
    super(template, input, output);
    applyConfig();
  }

  /** Internal constructor used by duplicate. */
  private ProcessRtf(ProcessRtf from, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException  {
    super(from, output);
    // Both flags are carried into the copy; applyConfig is not run again, so the copy keeps the
    // source's values even if they were changed after construction.
    copyAllTags = from.copyAllTags;
    extraPict = from.extraPict;
  }

  /**
   * Creates a copy of this report that writes to a new output stream, ready for new data.
   * @param output the destination when we get the resulting report file
   * @return The new report, in the data processing stage - ready for new data.
   */
  public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException  {
    return new ProcessRtf(this, output);
  }

  /** Load all settings from the config file. */
  private void applyConfig() {
    // Boolean.valueOf yields true only for "true" in any case, so any other configured text turns
    // the option off.
    setCopyAllTags(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("rtf.copy_unknown", new Boolean(copyAllTags).toString())).booleanValue());
    setExtraPict(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("rtf.extra_pict", new Boolean(extraPict).toString())).booleanValue());
  }
  
  /** {@inheritDoc} */
  public int getReportType() {return TYP_RTF;}

  /** {@inheritDoc} */
  public void setCopyAllTags (boolean val) {
    // Only stored here; no check, and other state is not touched.
    copyAllTags = val;
  }

  /** {@inheritDoc} */
  public boolean isCopyAllTags () {
    return copyAllTags;
  }

    /** @return true if we are doing an extra copy of images. */
    public boolean isExtraPict() {
        return extraPict;
    }

    /**
     * @param extraPict set true if we want an extra copy of images.
     */
    public void setExtraPict(boolean extraPict) {
        this.extraPict = extraPict;
    }

}
