package net.evsavo.env.printer;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.LinkedList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Pages are served to PrinterJob by index, in the order they were added.
 */
public final class PrintJob implements Pageable
{
    // The printer name
    private String printerName;

    // This is a queue of the pages
    private LinkedList pages;

    /**
     * Initialize the class.
     *
     * @param printerName The printer name
     * @param options     Not used
     */
    public PrintJob(String printerName, int options)
    {
        this.printerName = printerName;

        pages = new LinkedList();
    }

    /**
     * Add a PrintPage which represents a page to print
     *
     * @param p The new page to add
     */
    public void addPage(PrintPage p)
    {
        pages.addLast(p);
    }

    /**
     * Print the PrintJob.
     *
     * @throws PrinterException if no printers are found or the named printer is not among them
     */
    public void print() throws PrinterException
    {
        PrintService printService = null;
        // Null flavor and attributes return every print service available.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        if ((printServices == null) || (printServices.length < 1))
        {
            throw new PrinterException("No local or network printers found.");
        }

        // Names match ignoring case. If several match, the last one wins.
        for (int i = 0; i < printServices.length; i++)
        {
            if (printServices[i].getName().equalsIgnoreCase(printerName))
            {
                printService = printServices[i];
            }
        }

        if (printService == null)
        {
            // The message lists every printer found, one per line.
            String s = "Cannot find printer " + printerName + ".\nThe following printers were found:\n";

            for (int i = 0; i < printServices.length; i++)
            {
                s += printServices[i].getName() + "\n";
            }

            throw new PrinterException(s);
        }
        else
        {
            PrinterJob pj = PrinterJob.getPrinterJob();

            // Errors from choosing the service or printing are caught, printed and rethrown as a
            // PrinterException.
            try
            {
                pj.setPrintService(printService);
                pj.setJobName("Acme Documents");
                // The job pulls the page count, formats and printables from this object.
                pj.setPageable(this);
                pj.print();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new PrinterException("Printing failed on " + printerName + ": " + e);
            }
        }
    }

    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
    {
        // An index out of range throws IndexOutOfBoundsException from the list.
        return ((PrintPage)pages.get(pageIndex)).getPageFormat();
    }

    /**
     * For Pageable interface.
     *
     * @param pageIndex The index of the page
     *
     * @return The page at that index
     *
     * @throws IndexOutOfBoundsException if there is no page at that index
     */
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
    {
        return (PrintPage)pages.get(pageIndex);
    }

    /**
     * This will allow calling in to know how many pages there are.
     *
     * @return The number of pages in this document
     */
    public int getNumberOfPages()
    {
        return pages.size();
    }
}
