package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Implements the methods in {@link ProcessReportAPIBase} for RTF output.
 */
public class ProcessRtf extends ProcessReport implements ProcessRtfAPI {
   /**
    * If true, copy unknown tags from the template to the report template (default false).
    */
   private boolean copyAllTags = false;
   private boolean extraPict = false;
   /**
    * Default 1. A non-empty openxml.copy-metadata property replaces it in applyProperties.
    */
   private int copyMetadata = 1;

   /**
    * Create an instance of ProcessRtf with a template.
    *
    * @param template data stream where the original template is.
    */
   public ProcessRtf(InputStream template) throws LicenseException, SetupException {
      super(template);
      // This runs after super(), and so after the field initializers. Property values therefore
      // replace the defaults above and are not reset by them.
      applyProperties();
   }

   /**
    * Create an instance of ProcessRtf with a template and report output.
    *
    * @param template data stream where the original template is.
    * @param report   where the final report should go to.
    */
   public ProcessRtf(InputStream template, OutputStream report) throws LicenseException, SetupException {
      super(template, report);
      applyProperties();
   }

   /**
    * Create an instance of ProcessRtf with a template, a colorized cache and report output.
    *
    * @param template       data stream where the original (raw) template is.
    * @param colorizedCache data stream where the colorized template is.
    * @param report         where the final report should go to.
    */
   public ProcessRtf(InputStream template, InputStream colorizedCache, OutputStream report)
         throws DataConnectionException, LicenseException, SetupException {
      super(template, colorizedCache, report);
      applyProperties();
   }

   /**
    * Copy constructor.
    */
   private ProcessRtf(ProcessRtf pr, OutputStream outstr) throws AlreadyProcessedException, LicenseException, SetupException {
      // applyProperties is not called here. The RTF fields are taken from the
      // source.
      super(pr, outstr);
      copyAllTags = pr.copyAllTags;
      extraPict = pr.extraPict;
      copyMetadata = pr.copyMetadata;
   }

   /**
    * Creates a new, duplicate version of this report writing to the given output.
    */
   @Override
   public ProcessReportAPIBase duplicate(OutputStream output)
         throws AlreadyProcessedException, LicenseException, SetupException {
      return new ProcessRtf(this, output);
   }

   private void applyProperties() {
      // The current field value, false at construction, is passed as the default when
      // rtf.copy_unknown is unset.
      setCopyAllTags(new Boolean(EvsavoReports.getProperty("rtf.copy_unknown", new Boolean(copyAllTags).toString())).booleanValue());
      setExtraPict(new Boolean(EvsavoReports.getProperty("rtf.extra_pict", new Boolean(extraPict).toString())).booleanValue());

      String val;
      // Only a non-empty value replaces the default. A non-numeric one makes parseInt throw
      // NumberFormatException out of the constructor.
      val = EvsavoReports.getProperty("openxml.copy-metadata");
      if (val != null && val.length() > 0)
         copyMetadata = Integer.parseInt(val);

   }

   @Override
   public int getCopyMetadata() {
      return copyMetadata;
   }

   @Override
   public void setCopyMetadata(int copyMetadata) {
      this.copyMetadata = copyMetadata;
   }

   /**
    * Returns the type of report we are processing.
    */
   @Override
   public int getReportType() {
      // RTF reports use type code 1. Each format returns its own fixed code.
      return 1;
   }

   /**
    * If set to true, unknown (user defined) tags will be copied from the template to the report template.
    * <br>Default is false.
    */
   @Override
   public void setCopyAllTags(boolean val) {
      copyAllTags = val;
   }

   /**
    * If true, unknown (user defined) tags will be copied from the template to the report template.
    */
   @Override
   public boolean isCopyAllTags() {
      return copyAllTags;
   }

   @Override
   public boolean isExtraPict() {
      return extraPict;
   }

   @Override
   public void setExtraPict(boolean extraPict) {
      this.extraPict = extraPict;
   }
}
