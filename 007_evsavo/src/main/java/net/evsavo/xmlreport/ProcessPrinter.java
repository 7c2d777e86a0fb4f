package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.printer.PrinterConfiguration;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtil;

/**
 * <p>External API for EvsavoReports class.
 *
 */
public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI {
    /**
     * Stored in place of a null or empty printer name, so the printer field is never null after
     * construction. setPrinter does not apply this mapping.
     */
    private static final String DEFAULT_PRINTER = "none-specified";

    private String printer;
    private String firstPagePrinter;
    /**
     * Stays 0 until setTray is called. Tray numbers are not range checked.
     */
    private int tray;
    private int firstPageTray;
    private PrinterConfiguration printerConfiguration;

    /**
     * Create a printer output process to print to the specified printer.
     * @param printer The printer to print to. If null or empty, no printer is specified.
     */
    public ProcessPrinter(InputStream template, String printer) throws LicenseException, SetupException {
        super(template, null);

        configure(printer, 1);
    }

    /**
     * Create a printer output process to print to the default printer.
     */
    public ProcessPrinter(InputStream template) throws LicenseException, SetupException {
        super(template);

        configure(DEFAULT_PRINTER, 1);
    }

    /**
     * Create a printer output process and send it the given data to the given printer.
     * @param data      Data for report.
     * @param template  Word/Excel/PowerPoint template for report.
     * @param printer   The printer to print to. If null or empty, no printer is specified.
     * @param copies    Number of copies to print.
     */
    public ProcessPrinter(DataSourceProvider data, InputStream template, String printer, int copies) throws LicenseException, SetupException {
        super(data, template, null);

        configure(printer, copies);
    }

    private void configure(String printer, int copies) {
        // Both null and "" fall back to DEFAULT_PRINTER.
        this.printer = (!StringUtil.isNullOrEmpty(printer) ? printer : DEFAULT_PRINTER);
        // This has to come first. setJobName and setCopies below write through
        // getPrinterConfiguration() and would throw NullPointerException while it is still null.
        setPrinterConfiguration(new PrinterConfiguration());
        setJobName("Evsavo Reports");
        setCopies(copies);
    }

    /**
     * Copies every printer setting from src. The copy gets a new PrinterConfiguration object built
     * from src's rather than sharing src's object, so setCopies or setDuplex on one instance go to
     * a different object.
     */
    public ProcessPrinter(ProcessPrinter src) throws LicenseException, AlreadyProcessedException, SetupException {
        super(src, null);

        this.firstPagePrinter = src.firstPagePrinter;
        this.firstPageTray = src.firstPageTray;
        this.printer = src.printer;
        this.tray = src.tray;
        setPrinterConfiguration(new PrinterConfiguration(src.getPrinterConfiguration()));
        // Job name and copies are applied only after the new configuration is in place, for the
        // same reason as in configure.
        setJobName(src.getJobName());
        setCopies(src.getCopies());
    }

    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPrinter(this);
    }

    public int getReportType() {
        return TYP_PRINTER;
    }

    public String getReportTypeString() {
        return "printer";
    }

    public void setEmbededDataMode(int dataMode) {
        // Only the DATA_MODE_EMBED bit is checked. Any other mode bits are accepted, and nothing
        // is stored.
        if ((dataMode & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the printer format does not support embedded data");
    }

    /**
     * True if the process is putting a report on separate pages.
     */
    public boolean isPageBasedReport() {
        return true;
    }

    /**
     * @param printerName Set the printer to use.
     */
    public void setPrinter(String printerName) {
        printer = printerName;
    }

    public String getPrinter() {
        return printer;
    }

    /**
     * Copies live in the PrinterConfiguration, not in a field here. No range check is made, so 0
     * or a negative count is passed straight through.
     */
    public void setCopies(int num) {
        getPrinterConfiguration().setCopies(num);
    }

    public int getCopies() {
        return getPrinterConfiguration().getCopies();
    }

    /**
     * Set the input tray/source/bin on the printer.
     * NOTE: No names are available; only numbers.
     */
    public void setTray(int trayNum) {
        tray = trayNum;
    }

    public int getTray() {
        return tray;
    }

    /**
     * Set a different printer to use for the FIRST page.
     */
    public void setFirstPagePrinter(String printerName) {
        firstPagePrinter = printerName;
    }

    public String getFirstPagePrinter() {
        return firstPagePrinter;
    }

    /**
     * Set a different input tray/source/bin to use for the FIRST page.
     * NOTE: No names are available; only numbers.
     */
    public void setFirstPageTray(int trayNum) {
        firstPageTray = trayNum;
    }

    public int getFirstPageTray() {
        return firstPageTray;
    }

    public PrinterConfiguration getPrinterConfiguration() {
        return printerConfiguration;
    }

    public void setJobName(String name) {
        getPrinterConfiguration().setJobName(name);
    }

    public String getJobName() {
        return getPrinterConfiguration().getJobName();
    }

    public void setDuplex(PrinterConfiguration.Duplex duplex) {
        getPrinterConfiguration().setDuplex(duplex);
    }

    public PrinterConfiguration.Duplex getDuplex() {
        return getPrinterConfiguration().getDuplex();
    }

    private void setPrinterConfiguration(PrinterConfiguration printerConfiguration) {
        this.printerConfiguration = printerConfiguration;
    }
}
