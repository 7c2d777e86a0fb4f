/*
 * Produces pptx reports by reusing the Open XML processing it inherits. It adds only report type
 * 10 with its name, a duplicate bound to a new stream, and a watermark step with an empty body.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

public class ProcessPptx extends ProcessOpenXml implements ProcessPptxAPI {
   public ProcessPptx(InputStream template) throws LicenseException, SetupException {
      super(template);
   }

   public ProcessPptx(InputStream template, OutputStream report) throws LicenseException, SetupException {
      super(template, report);
   }

   public ProcessPptx(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
      super(xmlData, template, report);
   }

   /**
    * Used only by duplicate, so a copy shares this one's setup but writes to a different stream.
    */
   private ProcessPptx(ProcessPptx src, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
      super(src, out);
   }

   /**
    * Public copy built from any ProcessReport, not only another pptx processor.
    */
   public ProcessPptx(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
      super(src);
   }

   @Override
   public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
      return new ProcessPptx(this, out);
   }

   @Override
   public int getReportType() {
      return 10;
   }

   @Override
   public String getReportTypeString() {
      return "pptx";
   }

   /**
    * Empty override, so the inherited watermark step does nothing for pptx output.
    */
   @Override
   protected void addWatermark() {
   }
}
