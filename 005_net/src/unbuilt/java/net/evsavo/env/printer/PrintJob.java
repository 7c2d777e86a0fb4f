/*
 * Collects pages and prints them as one job on a print service chosen by name. Pages are held in
 * the order they were added, and the Java printing system asks this Pageable for the page count
 * and for each page's format and Printable by index. print looks up every available service and
 * keeps the last one whose name matches printerName, ignoring case. If none matches, it fails with
 * a message that lists every name found.
 */
package net.evsavo.env.printer;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.evsavo.document.ElementDeque;

public final class PrintJob implements Pageable {
	private ElementDeque pages;
	private String printerName;

	public PrintJob(String printerName, int jobNumber) {
		this.printerName = printerName;
		pages = new ElementDeque();
	}

	public void addPage(PrintPage page) {
		pages.pushLast(page);
	}

	public void print() throws PrinterException {
		PrintService printService = null;

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		if (printServices == null || printServices.length < 1)
			throw new PrinterException("No local or network printers found.");

		for (int i = 0; i < printServices.length; i++) {
			String model = printServices[i].getName();
			if (model.equalsIgnoreCase(printerName))
				printService = printServices[i];
		}

		if (printService == null) {
			String errorMsg = "Cannot find printer " + printerName + ".\n" + "The following printers were found:\n";
			for (int i = 0; i < printServices.length; i++)
				errorMsg += printServices[i].getName() + "\n";
			throw new PrinterException(errorMsg);
		}

		// Any failure while setting the service or printing is printed to the error stream and
		// rethrown with the printer name attached.
		PrinterJob pjob = java.awt.print.PrinterJob.getPrinterJob();
		try {
			pjob.setPrintService(printService);
			pjob.setJobName("Document Output");

			pjob.setPageable(this);
			pjob.print();
		} catch (Exception PrinterException) {
			PrinterException.printStackTrace();
			throw new PrinterException("Printing failed on " + printerName + ": " + PrinterException);
		}

		return;
	}

	/**
	 * Index i maps to the i-th added page, and the format and the Printable both come from that
	 * same PrintPage.
	 */
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		PrintPage printPage = (PrintPage) pages.get(pageIndex);
		return printPage.getPageFormat();
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		PrintPage printPage = (PrintPage) pages.get(pageIndex);
		return printPage;
	}

	public int getNumberOfPages() {
		return pages.size();
	}
}
