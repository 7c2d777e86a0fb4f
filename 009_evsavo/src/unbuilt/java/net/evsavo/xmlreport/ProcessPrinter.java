package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.printer.PrinterConfiguration;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtils2;

/**
 * Processes a template, loading it with data from a data source, and sends the
 * resulting document to a printer.
 */
public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI {

    /**
     * Fallback printer name, used when a constructor gets no printer or a null or empty one.
     */
    private static final String defaultPrinter = "none-specified";

    /**
     * Create with the template to process and use the default printer.
     *
     * @param template      Source template.
     * @throws LicenseException  if no license was found.
     */
    public ProcessPrinter(InputStream template) throws LicenseException, SetupException {
        // This constructor passes no output stream to the superclass, since the result goes to a
        // printer.
        super(template);
        // A single copy is printed unless the four-argument constructor gives a count.
        configure(defaultPrinter, 1);
    }

    /**
     * Create with the template to process and the printer to print on.
     *
     * @param template      Source template.
     * @param printer       String naming the printer to print on.
     * @throws LicenseException  if no license was found.
     */
    public ProcessPrinter(InputStream template, String printer) throws LicenseException, SetupException {
        // The output stream is null because the printed result is not written to a stream.
        super(template, null);
        configure(printer, 1);
    }

    /**
     * Create with the data provider, template, printer and number of copies.
     *
     * @param dsp           Provider of the data source.
     * @param template      Source template.
     * @param printer       String naming the printer to print on.
     * @param copies        Number of copies to print
     * @throws LicenseException  if no license was found.
     */
    public ProcessPrinter(DataSourceProvider dsp, InputStream template, String printer, int copies) throws LicenseException, SetupException {
        // The data source comes from the provider, and there is no output stream.
        super(dsp, template, null);
        configure(printer, copies);
    }

    /*
     * Set the printer (or the default one if none is given), a new configuration, the job name and the copies.
     */
    private void configure(String printer, int copies) {
        // A null or empty name falls back to the default printer. setPrinter applies no such
        // fallback and stores whatever it is given.
        this.printer = (!StringUtils2.isNullOrEmpty(printer) ? printer : defaultPrinter);
        // Must come before setJobName and setCopies, which both go through
        // getPrinterConfiguration() and would hit a null field without it.
        setPrinterConfiguration(new PrinterConfiguration());

        // Fixed default job name that every new printer report starts with. Callers replace it
        // through setJobName.
        setJobName("Acme Docs");
        setCopies(copies);
    }


    /**
     * Create a duplicate of the given report object.
     *
     * @param other Object we are initializing this one with.
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException
     */
    public ProcessPrinter(ProcessPrinter other) throws LicenseException, AlreadyProcessedException, SetupException {
        // Passing null as the output stream follows the other constructors: printing writes no
        // stream.
        super(other, null);
        firstPagePrinter = other.firstPagePrinter;
        firstPageTray = other.firstPageTray;
        printer = other.printer;
        tray = other.tray;
        // A new configuration object is built from the other one, so later setters on this report
        // act on its own object.
        setPrinterConfiguration(new PrinterConfiguration(other.getPrinterConfiguration()));
        setJobName(other.getJobName());
        setCopies(other.getCopies());
    }


    /**
     * Create a duplicate of the given report object. The output stream is not used.
     *
     * @param  output       the stream we are writing the results to
     * @return              the duplicate
     * @throws LicenseException       if no license was found.
     * @throws AlreadyProcessedException if we have already run process on the template (or copy).
     */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // The output argument is ignored because the printed result has no stream. The copy keeps
        // the printers, trays, job name and copies.
        return new ProcessPrinter(this);
    }



    /**
     * Reports the report type. See TYP_XX constants.
     *
     * @return Report type.
     */
    public int getReportType() {
        // Printer reports always report TYP_PRINTER (11).
        return ProcessReportAPI.TYP_PRINTER;
    }

    public String getReportTypeString() {
        return "printer";
    }

    /**
     * Check the data mode: the printer format does not support embedded data.
     *
     * @param val The data mode flags.
     * @throws IllegalArgumentException if DATA_MODE_EMBED is set.
     */
    public void setEmbededDataMode(int val) {
        // Only checks the flags. For example 17 (DATA_MODE_EMBED | DATA_MODE_DATA) throws, while 9
        // passes.
        if ((val & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the printer format does not support embedded data");
    }


    /**
     * Return true if this is a page based report (word, pdf, etc.) or false if not (e.g. excel).
     */
    public boolean isPageBasedReport() {
        // The printed output is always page based.
        return true;
    }


    /**
     * Set the printer.
     */
    public void setPrinter(String printer) {
        // Unlike the constructors, this stores null or empty names as given.
        this.printer = printer;
    }

    /**
     * Get the printer.
     */
    public String getPrinter() {
        return printer;
    }

    /**
     * Set the number of copies to print.
     */
    public void setCopies(int copies) {
        // Copies live in the printer configuration, not in a field of this class.
        getPrinterConfiguration().setCopies(copies);
    }

    /**
     * Get the number of copies to print.
     */
    public int getCopies() {
        return getPrinterConfiguration().getCopies();
    }

    /**
     * Set the paper tray to print the body (main portion) of pages from.
     */
    public void setTray(int tray) {
        this.tray = tray;
    }

    /**
     * Get the paper tray to print the body from.
     */
    public int getTray() {
        return tray;
    }

    /**
     * Set the printer to print the <i>first</i> page to.
     */
    public void setFirstPagePrinter(String firstPrinter) {
        this.firstPagePrinter = firstPrinter;
    }

    /**
     * Get the printer to print the <i>first</i> page to.
     */
    public String getFirstPagePrinter() {
        return firstPagePrinter;
    }

    /**
     * Set the paper tray to print the <i>first</i> page from.
     */
    public void setFirstPageTray(int firstTray) {
        this.firstPageTray = firstTray;
    }

    /**
     * Get the paper tray to print the <i>first</i> page from.
     */
    public int getFirstPageTray() {
        return firstPageTray;
    }

    /**
     * Get the printer configuration.
     */
    public PrinterConfiguration getPrinterConfiguration() {
        return printerConfiguration;
    }

    /**
     * Sets the job name.
     *
     * @param jobName String with new job name.
     */
    public void setJobName(String jobName) {
        getPrinterConfiguration().setJobName(jobName);
    }

    /**
     * Gets the job name. A default job name is set at construction.
     */
    public String getJobName() {
        return getPrinterConfiguration().getJobName();
    }

    /**
     * Sets duplex printing - one or two sided, short or long flip.
     */
    public void setDuplex(PrinterConfiguration.Duplex duplex) {
        getPrinterConfiguration().setDuplex(duplex);
    }

    /**
     * Gets duplex printing - one or two sided, short or long flip.
     */
    public PrinterConfiguration.Duplex getDuplex() {
        return getPrinterConfiguration().getDuplex();
    }

    /**
     * Private, so the configuration is replaced only by the constructors.
     */
    private void setPrinterConfiguration(PrinterConfiguration val) {
        this.printerConfiguration = val;
    }

    /**
     * The printer name.
     */
    private String printer;
    /**
     * The printer to use for page 1.
     */
    private String firstPagePrinter;
    /**
     * The paper tray to use for the body of the pages.
     */
    private int tray;
    /**
     * The paper tray to use for page 1.
     */
    private int firstPageTray;

    /**
     * Set in every constructor before any getter or setter uses it.
     */
    private PrinterConfiguration printerConfiguration;
}
