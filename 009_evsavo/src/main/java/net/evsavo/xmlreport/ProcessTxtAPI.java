package net.evsavo.xmlreport;

/**
 * Settings for processing a template into a plain text document.
 */
public interface ProcessTxtAPI extends ProcessReportAPI {
    /**
     * Declared again here. ProcessTxt always returns TYP_TXT (4) from it. Font sizes in this
     * interface are in tenths of a point, while the size actually used is the whole-point value.
     * For example 240 gives 24, and 249 also gives 24 because the remainder is dropped.
     */
    public int getReportType();


    /**
     * Are we using margin positions? The default is false.
     */
    public boolean isUseMargins();

    /**
     * Are we using margin positions? The default is false.
     */
    public void setUseMargins(boolean val);


    /**
     * Are we using soft eoln? The default is true.
     */
    public boolean isUseSoftEoln();

    /**
     * Are we using soft eoln? The default is true.
     */
    public void setUseSoftEoln(boolean val);


    /**
     * Are we showing headers or just body text?
     * The default is false (no headers).
     */
    public boolean isShowHeaders();

    /**
     * Are we showing headers or just body text?
     * The default is false (no headers).
     */
    public void setShowHeaders(boolean val);

    /**
     * Are we adding in page breaks at the end of each page?
     * The default is false.
     */
    public boolean isBreakPage();


    /**
     * Are we adding in page breaks at the end of each page?
     * The default is false.
     */
    public void setBreakPage(boolean val);


    /**
     * What Font name to return docs in.
     *
     * @return Font name used for formatting.
     */
    public String getFont();

    /**
     * Set the Font name to return docs in.
     *
     * @param font Font name used for formatting.
     */
    public void setFont(String font);


    /**
     * Gets the font size. What is used is the font size / 10 (e.g. if 240 we use 24).
     *
     * @return Font size (in 1/10th of a point, e.g. 240).
     */
    public int getFontSize();

    /**
     * Sets the font size to return docs in.
     *
     * @param size Font size (in 1/10th of a point, e.g. 240).
     */
    public void setFontSize(int size);
}
