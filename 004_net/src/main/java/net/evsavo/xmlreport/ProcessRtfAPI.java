package net.evsavo.xmlreport;

/**
 * The user-callable point of running a report to RTF.
 * <p>
 * For details on each method, see the ProcessRtfAPI interface docs.
 */

public interface ProcessRtfAPI extends ProcessReportAPI {
    /**
     * Used for (all formats) determining what type of report we using.
     * @return TYP_RTF.
     */
    public int getReportType();

    /**
     * Set true to copy unknown tags to the output.
     * @param copyAllTags   Boolean used for whether we copy all tags
     */
    public void setCopyAllTags (boolean copyAllTags);

    /** @return true if unknown tags are copied. */
    public boolean isCopyAllTags ();
    
    /** @return true if we are doing an extra copy of images. */
    public boolean isExtraPict();

    /**
     * @param extraPict set true if we want an extra copy of images.
     */
    public void setExtraPict(boolean extraPict);
}
