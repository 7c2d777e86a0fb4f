package net.evsavo.xmlreport;

/**
 * Template report, if you want to use a printer and want to set properties on that printer, you can use this class.
 */
public interface ProcessPrinterAPI extends ProcessReportAPI
{
    /**
     * ProcessPrinter stores the name as given, including null.
     */
    public void setPrinter(String printer);

    public String getPrinter();

    /**
     * ProcessPrinter stores any value here, including 0 or negative counts.
     */
    public void setCopies(int copies);

    /**
     * This returns the count last set, or the one fixed at construction.
     */
    public int getCopies();


    /**
     * If specified, this sets the tray for the printer to use.
     * @param tray tray to use.
     */
    public void setTray(int tray);

    /**
     * If specified, see which tray the printer is using.
     */
    public int getTray();

    /**
     * If specified, a different printer to use for the first page.
     */
    public void setFirstPagePrinter(String firstPagePrinter);

    /**
     * If specified, the different printer to use for the first page.
     */
    public String getFirstPagePrinter();

    /**
     * If specified, a different tray to use for the first page.
     */
    public void setFirstPageTray(int firstPageTray);

    /**
     * If a different tray for the first page, get what it is.
     */
    public int getFirstPageTray();

}
