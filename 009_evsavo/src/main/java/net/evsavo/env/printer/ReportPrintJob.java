package net.evsavo.env.printer;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;

import net.evsavo.document.ListWrapper;

// TODO come up with a better naming convention than Job. seems strange to have a print job as a property of the print Job

public class ReportPrintJob implements Pageable {

	/**
	 * Name of the printer to print to.
	 */
    protected String printerName;

    /**
     * List of print pages that make up this job.
     */
    private ListWrapper pages;

	public static final int PAGE_EXISTS = Printable.PAGE_EXISTS;
    public static final int NO_SUCH_PAGE = Printable.NO_SUCH_PAGE;
	
	private PrinterConfiguration config;
	
	private HashPrintRequestAttributeSet attributes;
	
	public ReportPrintJob(
            String printerName, PrinterConfiguration config) {
        this.config = config;
        this.printerName = printerName;
        pages = new ListWrapper();
    }
	
    /**
     * Adds a page to the end of the print job.
     *
     * @param pp the page to add
     */
    public void addPage(ReportPage pp) {
        pages.append(pp);
    }
	
    /**
     * Lookup failures surface as PrinterException. Anything thrown by the job itself is printed to
     * standard error and rethrown as a PrinterException.
     */
    public void print() throws PrinterException {

        PrintService service = findPrintService();

        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            job.setPrintService(service);
            job.setJobName("Evsavo Reports");
            // This object is its own Pageable, so page count and formats come from the pages added
            // here.
            job.setPageable(this);
            // The configuration's attribute set carries copies, sides and any job name to the
            // printer.
            job.print(config.getAttributeSet());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException("Printing failed on " + printerName + ": " + e);
        }
    }

    protected PrintService findPrintService() throws PrinterException {
        PrintService pS = null;
        PrintService[] pss = listPrintServices();

        // Names are compared case-insensitively, and when several printers match, the last one
        // wins.
        if (pss != null && pss.length >= 1) {
            int i;
            for (i = 0; i < pss.length; i++) {
                if (pss[i].getName().equalsIgnoreCase(printerName)) {
                    pS = pss[i];
                }
            }

            // The message lists every printer found, one per line, for example "Cannot find
            // printer X.\nThe following printers were found:\nA\nB\n".
            if (pS == null) {
                String msg = "Cannot find printer " + printerName + ".\n" + "The following printers were found:\n";
                for (i = 0; i < pss.length; i++) {
                    msg += pss[i].getName() + "\n";
                }
                throw new PrinterException(msg);
            }
        }
        else {
            // Also reached when the lookup returns null.
            throw new PrinterException("No local or network printers found.");
        }
        return pS;
    }

    /**
     * Every service, with no flavor or attribute filter. Subclasses can override this.
     */
    protected PrintService[] listPrintServices() {
        return PrintServiceLookup.lookupPrintServices(null, null);
    }
	

	/* (non-Javadoc)
	 * @see java.awt.print.Pageable#getPageFormat(int)
	 */
	public PageFormat getPageFormat(int pageIndex)
	throws IndexOutOfBoundsException {
       	// pageIndex is 0-based, in the order pages were added, and must be below
       	// getNumberOfPages().
       	return ((ReportPage) pages.get(pageIndex)).getPageFormat();
	}

	/* (non-Javadoc)
	 * @see java.awt.print.Pageable#getPrintable(int)
	 */
	public Printable getPrintable(int pageIndex)
	throws IndexOutOfBoundsException {
        return (ReportPage) pages.get(pageIndex);
	}

	/* (non-Javadoc)
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	public int getNumberOfPages() {
		return pages.size();
	}
	
}
