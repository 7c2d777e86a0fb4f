/*
 * Routes a report to a printer instead of an output stream, so every constructor hands the parent
 * a null report stream or none. The printer name, tray, first-page printer and first-page tray
 * live in fields of this class. Copies, job name and duplex are read and written through a
 * PrinterConfiguration object. configure and the copy constructor therefore create that object
 * before calling setJobName or setCopies, which dereference it.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.printer.PrinterConfiguration;
import net.evsavo.util.LicenseException;
import net.evsavo.util.TextUtils;

public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI {
   /**
    * Fallback printer name; the two-argument path through configure and the template-only
    * constructor store the same literal.
    */
   private static final String DEFAULT_PRINTER = "none-specified";
   private String printer;
   private String firstPagePrinter;
   private int tray;
   private int firstPageTray;
   private PrinterConfiguration printerConfiguration;

   /**
    * Report stream is null; copies default to 1.
    */
   public ProcessPrinter(InputStream templateStream, String printer) throws LicenseException, SetupException {
      super(templateStream, null);
      this.configure(printer, 1);
   }

   public ProcessPrinter(InputStream templateStream) throws LicenseException, SetupException {
      super(templateStream);
      this.configure("none-specified", 1);
   }

   public ProcessPrinter(DataSourceProvider data, InputStream template, String printer, int copies) throws LicenseException, SetupException {
      super(data, template, null);
      this.configure(printer, copies);
   }

   /**
    * A null or empty printer name becomes "none-specified". The configuration must be set first,
    * because setJobName and setCopies write into it and would throw NullPointerException
    * otherwise. The job name is always reset to "Evsavo Reports".
    */
   private void configure(String printer, int copies) {
      this.printer = !TextUtils.isNullOrEmpty(printer) ? printer : "none-specified";
      this.setPrinterConfiguration(new PrinterConfiguration());
      this.setJobName("Evsavo Reports");
      this.setCopies(copies);
   }

   /**
    * Copies all four printer and tray fields, builds a new PrinterConfiguration object from the
    * source's rather than sharing the reference, and then reapplies the job name and copies.
    */
   public ProcessPrinter(ProcessPrinter src) throws LicenseException, AlreadyProcessedException, SetupException {
      super(src, null);
      this.firstPagePrinter = src.firstPagePrinter;
      this.firstPageTray = src.firstPageTray;
      this.printer = src.printer;
      this.tray = src.tray;
      this.setPrinterConfiguration(new PrinterConfiguration(src.getPrinterConfiguration()));
      this.setJobName(src.getJobName());
      this.setCopies(src.getCopies());
   }

   /**
    * The stream argument is ignored, since this output goes to a printer; the copy is made with
    * ProcessPrinter(ProcessPrinter).
    */
   @Override
   public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
      return new ProcessPrinter(this);
   }

   @Override
   public int getReportType() {
      return 11;
   }

   @Override
   public String getReportTypeString() {
      return "printer";
   }

   /**
    * Only bit 16 is checked: mode 17 throws, while mode 1 is accepted and nothing is stored.
    */
   public void setEmbededDataMode(int mode) {
      if((mode & 16) != 0) {
         throw new IllegalArgumentException("the printer format does not support embedded data");
      }
   }

   @Override
   public boolean isPageBasedReport() {
      return true;
   }

   /**
    * Stored as given, without the "none-specified" fallback that configure applies, so null or
    * empty can be set here.
    */
   @Override
   public void setPrinter(String printer) {
      this.printer = printer;
   }

   @Override
   public String getPrinter() {
      return this.printer;
   }

   @Override
   public void setCopies(int copies) {
      this.getPrinterConfiguration().setCopies(copies);
   }

   @Override
   public int getCopies() {
      return this.getPrinterConfiguration().getCopies();
   }

   /**
    * Tray fields are plain ints that stay 0 until set.
    */
   @Override
   public void setTray(int tray) {
      this.tray = tray;
   }

   @Override
   public int getTray() {
      return this.tray;
   }

   @Override
   public void setFirstPagePrinter(String printer) {
      this.firstPagePrinter = printer;
   }

   @Override
   public String getFirstPagePrinter() {
      return this.firstPagePrinter;
   }

   @Override
   public void setFirstPageTray(int tray) {
      this.firstPageTray = tray;
   }

   @Override
   public int getFirstPageTray() {
      return this.firstPageTray;
   }

   @Override
   public PrinterConfiguration getPrinterConfiguration() {
      return this.printerConfiguration;
   }

   @Override
   public void setJobName(String name) {
      this.getPrinterConfiguration().setJobName(name);
   }

   @Override
   public String getJobName() {
      return this.getPrinterConfiguration().getJobName();
   }

   /**
    * May throw OutputLimitationException, which comes from the configuration's setDuplex.
    */
   @Override
   public void setDuplex(PrinterConfiguration.Duplex value) throws OutputLimitationException {
      this.getPrinterConfiguration().setDuplex(value);
   }

   @Override
   public PrinterConfiguration.Duplex getDuplex() {
      return this.getPrinterConfiguration().getDuplex();
   }

   private void setPrinterConfiguration(PrinterConfiguration configuration) {
      this.printerConfiguration = configuration;
   }
}
