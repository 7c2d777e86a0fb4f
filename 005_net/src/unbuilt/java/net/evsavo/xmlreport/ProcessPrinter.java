package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.util.LicenseException;

/**
 * Printer engine. It is never given an output stream; output goes to the named printer.
 */
public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI {
	/**
	 * Never null after construction: a null name becomes "none-specified". setPrinter stores its
	 * argument unchanged.
	 */
	private String printer;
	/**
	 * The constructors keep this at 1 or more. setCopies stores its value as given.
	 */
	private int copies;
	/**
	 * null means the first page goes to the same printer as the rest.
	 */
	private String firstPagePrinter;
	private int tray;
	/**
	 * Only used when firstPagePrinter is set.
	 */
	private int firstPageTray;

	/**
	 * CONSTRUCTOR: Initialize the process.
	 * 
	 * @param template
	 *            stream to read the template file from. This can be a
	 *            FileInputStream, a URLStream, or whatever you have. It is not
	 *            closed at the end.
	 * @param printer
	 *            Name of printer to print to. null is replaced by
	 *            "none-specified", which lets the caller set it before printing.
	 * @throws LicenseException
	 */
	public ProcessPrinter(InputStream template, String printer) throws LicenseException, SetupException {
		// The output stream is null because printed output does not go to a stream.
		super(template, null);

		if (printer == null)
			this.printer = "none-specified";
		else
			this.printer = printer;
		this.copies = 1;
	}

    /**
     * CONSTRUCTOR:
     * Initialize the process.
     *
     * @param template stream to read the template file from. This can be a FileInputStream, a URLStream,
     * or whatever you have. It is not closed at the end.
     * @throws LicenseException
     */
    public ProcessPrinter(InputStream template) throws LicenseException, SetupException {
        super(template);

        this.printer = "none-specified";
        this.copies = 1;
    }
    
	/**
	 * CONSTRUCTOR: Initialize the process.
	 * 
	 * @param dataSourceProvider
	 *            provider of the data for the report.
	 * @param template
	 *            stream to read the template file from. This can be a
	 *            FileInputStream, a URLStream, or whatever you have. It is not
	 *            closed at the end.
	 * @param printer
	 *            Name of printer to print to. null is replaced by
	 *            "none-specified", which lets the caller set it before printing.
	 * @param copies
	 *            number of copies, values below 1 are set to 1.
	 * @throws LicenseException
	 */
	public ProcessPrinter(DataSourceProvider dataSourceProvider, InputStream template, String printer, int copies)
			throws LicenseException, SetupException {
		super(dataSourceProvider, template, null);

		if (printer == null)
			this.printer = "none-specified";
		else
			this.printer = printer;
		// Values below 1 are raised to 1; for example, 0 or -3 becomes 1.
		if (copies < 1)
			this.copies = 1;
		else
			this.copies = copies;
	}

	/**
	 * create a duplicate of this fully initialized engine. It can now have a
	 * new inputstream set and processed with the same template/datasource. Used
	 * to efficiently process repeat processing on the same template and
	 * datasource.
	 * 
	 * @throws AlreadyProcessedException
	 *             if this method is called after the process() method is called
	 *             i.e. this is only valid before process is called.
	 * @throws LicenseException
	 *             Cannot init with this jar
	 */
	public ProcessPrinter(ProcessPrinter orig) throws LicenseException, AlreadyProcessedException, SetupException {
		// Passes a null output stream, as the other constructors do.
		super(orig, null);

		this.copies = orig.copies;
		this.firstPagePrinter = orig.firstPagePrinter;
		this.firstPageTray = orig.firstPageTray;
		this.printer = orig.printer;
		this.tray = orig.tray;
	}

	/* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPIBase#duplicate(java.io.OutputStream)
	 */
	@Override
	public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
		// The outputStream argument is ignored; the duplicate prints like the original.
		return new ProcessPrinter(this);
	}

    /**
     * Return the type of report this is.
     *
     * @return TYP_PRINTER
     */
    @Override
    public int getReportType() {
        return TYP_PRINTER;
    }
    
	/**
	 * Embedded data is not supported by the printer format.
	 */
	public void setEmbededDataMode(int dataMode) {
		// Only the DATA_MODE_EMBED bit is rejected. Other bits are accepted and not stored.
		if ((dataMode & DATA_MODE_EMBED) != 0)
			throw new IllegalArgumentException("the printer format does not support embedded data");
	}

    /**
     * True for page based reports (e.g. RTF or PDF) as opposed to line based
     * reports.
     *
     * @return true if page based (e.g. PDF or RTF) report
     */
    @Override
    public boolean isPageBasedReport() {
        return true;
    }

	/**
	 * The printer name that this report will be printed to.
	 */
	@Override
	public void setPrinter(String printer) {
		this.printer = printer;
	}

	/**
	 * The printer name that this report will be printed to.
	 */
	@Override
	public String getPrinter() {
		return printer;
	}

	/**
	 * The number of copies to print.
	 */
	@Override
	public void setCopies(int copies) {
		this.copies = copies;
	}

	/**
	 * The number of copies to print.
	 */
	@Override
	public int getCopies() {
		return copies;
	}

	/**
	 * The tray to print to in the printer (only effective if printer supports
	 * multiple trays).
	 */
	@Override
	public void setTray(int tray) {
		this.tray = tray;
	}

	/**
	 * Get the tray to print to in the printer (only effective if printer
	 * supports multiple trays).
	 */
	@Override
	public int getTray() {
		return tray;
	}

	/**
	 * Specify an alternate printer to print the first page to. If set to null,
	 * this feature is disabled.
	 * 
	 * @param firstPagePrinter
	 *            name of printer to print first page to, null if same as printer.
	 */
	@Override
	public void setFirstPagePrinter(String firstPagePrinter) {
		this.firstPagePrinter = firstPagePrinter;
	}

	/**
	 * return printer to print the first page to if different. null if no separate
	 * printer.
	 * 
	 * @return a printer name, null if same as printer.
	 * @see #setFirstPagePrinter
	 */
	@Override
	public String getFirstPagePrinter() {
		return firstPagePrinter;
	}

	/**
	 * Specify an alternate tray to print the first page to. Only used if a
	 * first page printer is set.
	 * @see #setTray
	 */
	@Override
	public void setFirstPageTray(int firstPageTray) {
		this.firstPageTray = firstPageTray;
	}

	/**
	 * return the tray to print the first page to. only used if a first page
	 * printer is set.
	 */
	@Override
	public int getFirstPageTray() {
		return firstPageTray;
	}


}
