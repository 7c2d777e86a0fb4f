package app.print;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.LinkedList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Class used to print reports. 
 *
 * @class ReportPrinter
 */
public final class ReportPrinter implements Pageable
{
   /** Printer name. */
   private String printerName;
   /** Linked list of page, each being a PagePrinter. */
   private LinkedList pages;
   /** Number of copies to print. Currently only 1 supported. */
   private int copies;
   /** Page format. */
   private PageFormat pageFormat;

   /**
    * Constructor.
    *
    * @param printerName The name of the printer to print to.
    * @param copies Ignored; only one copy is supported. 
    */
   public ReportPrinter(String printerName, int copies)
   {
      // The copies argument is not stored; this object always holds 1.
      this.printerName = printerName;
      this.copies = 1; // only copies=1 supported
      pages = new LinkedList();
      pageFormat = new PageFormat();
   }

   /**
    * Prints the report using a PrintJob object. 
    *
    * @throws PrintException If no printers are found or the named printer is not found.
    */
   public void print() throws PrintException
   {
      PrintService service = null;
      // Passing null for both flavor and attributes asks for every print service, so both local
      // and network printers are listed.
      PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);      
      
      if(services == null || services.length < 1)
      {
         throw new PrintException("No local or network printers found.");
      }
      
      // Names are compared ignoring case and the loop does not stop at a match, so if several
      // services share a name, the last one in lookup order is used.
      for(int n=0; n<services.length; n++)
      {
         if(services[n].getName().equalsIgnoreCase(printerName))
         {
            service = services[n];
         }
      }
      if(service == null)
      {
         // The failure message lists every printer name found, one per line, so the caller can see
         // which names are valid.
         String message = "Cannot find printer " + printerName + ".\n" + "The following printers were found:\n";
         for(int n=0; n<services.length; n++)
         {
            message += services[n].getName() + "\n";
         }
         throw new PrintException(message);
      }
      
      PrinterJob printerJob = PrinterJob.getPrinterJob();
      try
      {
         printerJob.setPrintService(service);
         printerJob.setJobName("Evsavo Reports");
         // The job reads the page count, formats and printables from this object, so all pages
         // must be added before print is called.
         printerJob.setPageable(this);
         printerJob.print();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();      		
         throw new PrintException("Printing to " + printerName + " failed: " + ex.getMessage());
      }
   }

   /**
    * Adds a page to the report.
    *
    * @param page The page to add.
    */
   public void addPage(PagePrinter page)
   {
      pages.addLast(page);
      pageFormat = new PageFormat();
   }

   /**
    * Gets the number of pages.
    *
    * @return int The number of pages.
    */ 
   public int getNumberOfPages()
   {
      return pages.size();
   }

   /**
    * Gets the PageFormat based on page index.
    *
    * @param pageIndex The page index.
    * @return java.awt.print.PageFormat The PageFormat object of the page at the index given.
    */ 
   public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
   {
      // Each page supplies its own format. An index outside 0 to size-1 makes the list throw
      // IndexOutOfBoundsException.
      return ((PagePrinter) pages.get(pageIndex)).getPageFormat();
   }

   /**
    * Gets the PagePrinter based on page index.
    *
    * @param pageIndex The page index.
    * @return app.print.PagePrinter The PagePrinter object for the page index given.
    */ 
   public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
   {
      return (PagePrinter) pages.get(pageIndex);
   }
}
