/*
 * Collects ReportPages in order and serves them to the Java print system as a Pageable. print()
 * looks up all print services, chooses the one whose name equals printerName regardless of case,
 * and passes this object to a PrinterJob. The PrinterJob then asks getNumberOfPages, getPageFormat
 * and getPrintable for each index. Pages must be added before print() is called, and
 * ReportPage.print relies on getNumberOfPages to reject indexes past the end.
 */
package net.evsavo.env.printer;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.evsavo.document.ObjectList;

/**
 * A print job made up of report pages.
 *
 */
public final class ReportPrintJob
    implements Pageable
{

    private String printerName;

    /**
     * The pages to print.
     */
    private ObjectList pages;


    public ReportPrintJob(String printerName, int totalPageCount)
    {
        this.printerName = printerName;
        pages = new ObjectList();
    }

    public void addPage(ReportPage page)
    {
        pages.append(page);
    }

    /**
     *	Print all pages on the named printer.
     * @throws PrinterException if no printers are found or the named printer is not one of them.
     */
    public void print() throws PrinterException
    {
        PrinterJob job;
        PrintService ps = null;
        // Null flavor and attributes ask for every available service.
        PrintService pss[] = PrintServiceLookup.lookupPrintServices(null, null);
        if (pss == null || pss.length < 1)
            throw new PrinterException("No local or network printers found.");

        for (int i = 0; i < pss.length; i++){
            // If several names match ignoring case, the last one wins.
            if (pss[i].getName().equalsIgnoreCase(printerName))
                ps = pss[i];
        }
        if (ps == null){
            String err = "Cannot find printer " + printerName + ".\n";
            err += "The following printers were found:\n";
            for (int i = 0; i < pss.length; i++){
                err += pss[i].getName() + "\n";
            }
            // The message lists every service name found, so a wrong printer name can be
            // corrected.
            throw new PrinterException(err);
        }
        job = PrinterJob.getPrinterJob();

        try{
            job.setPrintService(ps);
            job.setJobName("Sample Printing");
            job.setPageable(this);
            job.print();
        }catch(Exception e){
            e.printStackTrace();
            // Any failure from the job is rethrown as a PrinterException; the cause is kept only
            // as text in the message.
            throw new PrinterException("Printing failed on " + printerName + ": " + e);
        }

    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
    {
        return ((ReportPage)pages.get(pageIndex)).getPageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
    {
        return (ReportPage)pages.get(pageIndex);
    }

    @Override
    public int getNumberOfPages()
    {
        // This count bounds the indexes the PrinterJob requests and the check in ReportPage.print.
        return pages.size();
    }
}
