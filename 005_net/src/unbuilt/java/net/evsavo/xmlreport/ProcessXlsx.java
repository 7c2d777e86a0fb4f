package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Implements the methods in {@link ProcessReportAPIBase} for XLSX output.
 * <p>
 * For template development hints see the {@link net.evsavo.xmlreport.ProcessXlsxAPI} interface.
 */
public class ProcessXlsx extends OpenXmlReport implements ProcessXlsxAPI {

   /**
    * Create an instance of ProcessXlsx with a template.
    *
    * @param template data stream where the original template is (ex. <i>"c:/template.xlsx"</i>).
    */
   public ProcessXlsx(InputStream template) throws LicenseException, SetupException {
      super(template);
      // Forced on after the base constructor, whatever the base set.
      setRecalculateOnOpen(true);
   }

   /**
    * Create an instance of ProcessXlsx with a template and report output.
    *
    * @param template data stream where the original template is (ex. <i>"c:/template.xlsx"</i>).
    * @param report   where the final report should go to.
    */
   public ProcessXlsx(InputStream template, OutputStream report) throws LicenseException, SetupException {
      super(template, report);
      setRecalculateOnOpen(true);
   }

   /**
    * Create an instance of ProcessXlsx with a template, a colorized cache and report output.
    *
    * @param template       data stream where the original (raw) template is (ex. <i>"c:/template.xlsx"</i>).
    * @param colorizedCache data stream where the colorized template is.
    * @param report         where the final report should go to.
    */
   public ProcessXlsx(InputStream template, InputStream colorizedCache, OutputStream report)
         throws DataConnectionException, LicenseException, SetupException {
      super(template, colorizedCache, report);
      setRecalculateOnOpen(true);
   }

   /**
    * Copy constructor.
    */
   private ProcessXlsx(ProcessXlsx pr, OutputStream outstr)
         throws AlreadyProcessedException, LicenseException, SetupException {
      super(pr, outstr);
      // Forced on here too, so a duplicate recalculates on open even if the source had it turned
      // off.
      setRecalculateOnOpen(true);
   }

   /**
    * Creates a new, duplicate version of this report writing to the given output.
    */
   @Override
   public ProcessReportAPIBase duplicate(OutputStream output)
         throws AlreadyProcessedException, LicenseException, SetupException {
      // Built with the copy constructor, which again forces recalculation on open.
      return new ProcessXlsx(this, output);
   }

   /**
    * Returns the type of report we are processing.
    */
   @Override
   public int getReportType() {
      // XLSX reports use type code 9. Other formats return their own codes.
      return 9;
   }


}
