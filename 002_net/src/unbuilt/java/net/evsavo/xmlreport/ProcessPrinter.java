package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.util.LicenseException;

/**
 * Process an XML Report, from XML to a printer.
 */
public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI
{
    /** printer name */
    private String printerName;
    /** number of copies to print */
    private int copies;
    /** printer name for the first page (null if none) */
    private String firstPagePrinter;
    /** the tray */
    private int tray;
    /** the first page tray */
    private int firstPageTray;

    /**
     * Setup for output to a printer.
     *
     * @param templateStream stream to read template document from
     * @param printerName    name of printer ("none-specified" is used if null).
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessPrinter(InputStream templateStream, String printerName) throws LicenseException, SetupException
    {
        // The output stream is null because the report goes to a printer, not a stream. Tray,
        // first page tray and first page printer keep their field defaults of 0, 0 and null.
        super(templateStream, null);
        // A null name becomes "none-specified", so getPrinter() returns non-null after
        // construction.
        if (printerName == null)
            this.printerName = "none-specified";
        else
            this.printerName = printerName;
        // This constructor takes no copy count, so it always starts at 1.
        copies = 1;
    }

    /**
     * Setup for output to a printer with no printer name specified.
     *
     * @param templateStream stream to read template document from
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessPrinter(InputStream templateStream) throws LicenseException, SetupException
    {
        // This one-argument super call sets no output stream, matching the printer's need for
        // none.
        super(templateStream);
        printerName = "none-specified";
        copies = 1;
    }


    /**
     * Called to setup for creating the report when you also have a DataSource.
     *
     * @param dataProvider source of data for the report
     * @param templateStream stream to read template document from
     * @param printerName    name of printer ("none-specified" is used if null).
     * @param copies         number of copies to print (at least 1 is used).
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessPrinter(DataSourceProvider dataProvider, InputStream templateStream, String printerName, int copies) throws LicenseException, SetupException
    {
        // The data provider is passed through with a null output stream, as the other printer
        // constructors do.
        super(dataProvider, templateStream, null);
        if (printerName == null)
            this.printerName = "none-specified";
        else
            this.printerName = printerName;
        // Counts below 1 are raised to 1. For example, 0 or -3 gives 1, and 3 stays 3.
        if (copies >= 1)
            this.copies = copies;
        else
            this.copies = 1;
    }

    /**
     * Called to setup to duplicate a print job (this is used when you are printing a bunch of
     * reports that are all exactly the same, other than data).
     *
     * @param old the previous instance of ProcessReport used to do the last report needed
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessPrinter(ProcessPrinter old) throws LicenseException, AlreadyProcessedException, SetupException
    {
        // The duplicate also has no output stream, and every printer setting below is copied, so
        // the new job prints to the same place in the same way.
        super(old, null);
        copies = old.copies;
        firstPagePrinter = old.firstPagePrinter;
        firstPageTray = old.firstPageTray;
        printerName = old.printerName;
        tray = old.tray;
    }


    /**
     * Duplicate this instance of print job.
     *
     * @param newStream not used, the duplicate prints to the same printer settings
     * @return ProcessReportAPI instance ready to process a new report.
     * @throws AlreadyProcessedException report being processed hasn't been closed.
     */
    public ProcessReportAPIBase duplicate(OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException
    {
        // newStream is ignored, because a printer job has no output stream to replace.
        return new ProcessPrinter(this);
    }


    public int getReportType()
    {
        // This is 11, the printer report type.
        return TYP_PRINTER;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#setPrinter(java.lang.String)
     */
    public void setPrinter(String printer)
    {
        // The value is stored as given. Unlike the constructors, a null is kept and not replaced
        // by "none-specified".
        this.printerName = printer;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#getPrinter()
     */
    public String getPrinter()
    {
        return printerName;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#setCopies(int)
     */
    public void setCopies(int copies)
    {
        // The value is stored as given. The lower bound of 1 that the DataSourceProvider
        // constructor applies is not applied here.
        this.copies = copies;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#getCopies()
     */
    public int getCopies()
    {
        return copies;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#setTray(int)
     */
    public void setTray(int tray)
    {
        this.tray = tray;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#getTray()
     */
    public int getTray()
    {
        return tray;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#setFirstPagePrinter(java.lang.String)
     */
    public void setFirstPagePrinter(String firstPagePrinter)
    {
        this.firstPagePrinter = firstPagePrinter;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#getFirstPagePrinter()
     */
    public String getFirstPagePrinter()
    {
        return firstPagePrinter;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#setFirstPageTray(int)
     */
    public void setFirstPageTray(int firstPageTray)
    {
        this.firstPageTray = firstPageTray;
    }

    /* (non-Javadoc)
     * @see net.evsavo.xmlreport.ProcessPrinterAPI#getFirstPageTray()
     */
    public int getFirstPageTray()
    {
        return firstPageTray;
    }

}
