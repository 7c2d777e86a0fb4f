package net.evsavo.xmlreport;

import net.evsavo.env.printer.PrinterConfiguration;

/**
 * Settings for processing a template and sending the resulting document to a printer.
 */
public interface ProcessPrinterAPI extends ProcessReportAPI {


    /**
     * Set the printer.
     */
    public void setPrinter(String printer);

    /**
     * Get the printer.
     */
    public String getPrinter();

    /**
     * Set the number of copies to print.
     */
    public void setCopies(int copies);

    /**
     * Get the number of copies to print.
     */
    public int getCopies();

    /**
     * Set the paper tray to print the body (main portion) of pages from.
     */
    public void setTray(int tray);

    /**
     * Get the paper tray to print the body from.
     */
    public int getTray();

    /**
     * Set the printer to print the <i>first</i> page to.
     */
    public void setFirstPagePrinter(String firstPrinter);

    /**
     * Get the printer to print the <i>first</i> page to.
     */
    public String getFirstPagePrinter();

    /**
     * Set the paper tray to print the <i>first</i> page from.
     */
    public void setFirstPageTray(int firstTray);

    /**
     * Get the paper tray to print the <i>first</i> page from.
     */
    public int getFirstPageTray();

    /**
     * Get the printer configuration.
     */
    public PrinterConfiguration getPrinterConfiguration();

    /**
     * Sets the job name.
     *
     * @param jobName String with new job name.
     */
    public void setJobName(String jobName);

    /**
     * Gets the job name.
     */
    public String getJobName();

    /**
     * Sets duplex printing - one or two sided, short or long flip.
     */
    public void setDuplex(PrinterConfiguration.Duplex duplex);

    /**
     * Gets duplex printing - one or two sided, short or long flip.
     */
    public PrinterConfiguration.Duplex getDuplex();
}
