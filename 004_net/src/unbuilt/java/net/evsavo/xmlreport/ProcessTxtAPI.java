package net.evsavo.xmlreport;

/**
 * Processes a template and its data to create a TXT report.
 */
public interface ProcessTxtAPI extends ProcessReportAPI {
    /**
     * Returns the report type.
     *
     * @return the report type.
     */
    public int getReportType();

    /**
     * Return true if margins are used.
     *
     * @return true if margins are used.
     */
    public boolean isUseMargins();

    /**
     * Set whether margins are used.
     */
    public void setUseMargins(boolean set);

    /**
     * Returns true if line breaks are treated as soft line breaks.
     *
     * @return true if line breaks are treated as soft line breaks.
     */
    public boolean isUseSoftEoln();

    /**
     * Set whether line breaks are treated as soft line breaks.
     *
     * @param set true for soft line breaks, false for hard ones.
     */
    public void setUseSoftEoln(boolean set);

    /**
     * Returns true if headers are shown.
     *
     * @return true if headers are shown.
     */
    public boolean isShowHeaders();

    /**
     * Set whether headers are shown.
     */
    public void setShowHeaders(boolean set);

    /**
     * Return true if page breaks will be in the report.
     *
     * @return true if page breaks will be in the report.
     */
    public boolean isBreakPage();

    /**
     * Set whether page breaks will be in the report.
     *
     * @param set whether page breaks will be in the report.
     */
    public void setBreakPage(boolean set);

    /**
     * Returns the name of the font being exported.
     *
     * @return the name of the font being exported.
     */
    public String getFont();

    /**
     * Sets the name of the font being exported.
     *
     * @param set the name of the font being exported.
     */
    public void setFont(String set);

    /**
     * Returns the size of the font being exported.
     *
     * @return the size of the font being exported.
     */
    public int getFontSize();

    /**
     * Sets the size of the font being exported.
     *
     * @param set the size of the font being exported.
     */
    public void setFontSize(int set);

}
