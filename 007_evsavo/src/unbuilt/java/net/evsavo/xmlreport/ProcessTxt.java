/*
 * Produces plain-text reports. Each public constructor runs the ProcessReport setup first and then
 * overlays option defaults from EvsavoReports properties; the private copy constructor, reached
 * through duplicate, copies the six options instead. The margin flag doubles as the render extent.
 * The adjust hooks force one font name and size onto all text, and the size is kept internally as
 * one tenth of the value callers pass. A watermark becomes a centred paragraph added to docToken's
 * elements.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * <p>External API for EvsavoReports class.
 *
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {

    /**
     * Shared with getRenderExtent and setRenderExtent, so changing either view changes the other.
     */
    private boolean useMargins = false;
    private boolean showHeaders = false;
    private boolean breakPage = false;
    private boolean useSoftEoln = true;
    private String font = "Courier";
    /**
     * Stored as one tenth of the public value: the default 24 is reported by getFontSize as 240.
     */
    private int fontSize = 24;

    /**
     * @see ProcessReport#ProcessReport(InputStream)
     */
    public ProcessTxt(InputStream inTemplate)  throws LicenseException, SetupException {
        super(inTemplate);
        canUseExternalBuilder();
    }

    /**
     * @see ProcessReport#ProcessReport(InputStream, OutputStream)
     */
    public ProcessTxt(InputStream inTemplate, OutputStream report)  throws LicenseException, SetupException {
        super(inTemplate, report);
        canUseExternalBuilder();
    }

    /**
     * @see ProcessReport#ProcessReport(InputStream, InputStream, OutputStream)
     */
    public ProcessTxt(InputStream xmlData, InputStream inTemplate, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, inTemplate, report);
        canUseExternalBuilder();
    }

    /**
     * Reads no properties, so a duplicate keeps the source's options even if they were changed
     * after construction.
     */
    private ProcessTxt(ProcessTxt src, OutputStream out)  throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, out);

        useMargins = src.useMargins;
        showHeaders = src.showHeaders;
        breakPage = src.breakPage;
        useSoftEoln = src.useSoftEoln;
        font = src.font;
        fontSize = src.fontSize;
    }

    /**
     * @see ProcessReportAPIBase#duplicate(java.io.OutputStream)
     */
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessTxt(this, out);
    }

    /**
     * Each lookup passes the field's current value as the default, so an absent property leaves
     * the field unchanged. Boolean.valueOf yields false for any text other than "true" in any
     * case.
     */
    private void canUseExternalBuilder() {
        String str;
        str = EvsavoReports.getProperty("txt.use_margins", Boolean.toString(useMargins));
        setUseMargins(Boolean.valueOf(str));
        str = EvsavoReports.getProperty("txt.show_headers", Boolean.toString(showHeaders));
        setShowHeaders(Boolean.valueOf(str));
        str = EvsavoReports.getProperty("txt.break_page", Boolean.toString(breakPage));
        setBreakPage(Boolean.valueOf(str));
        str = EvsavoReports.getProperty("txt.use_soft_eoln", Boolean.toString(useSoftEoln));
        setUseSoftEoln(Boolean.valueOf(str));

        // Runs before the font lookup, so on Windows "Courier New" is only the fallback and
        // txt.font_name still wins.
        if (SystemWrapper.isWindows())
            font = "Courier New";
        font = EvsavoReports.getProperty("txt.font_name", font);
        str=EvsavoReports.getProperty("txt.font_size");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor; "240" stores 24.
        if ((str != null) && (str.length() > 0))
            fontSize = Integer.parseInt(str) / 10;
    }

    public int getReportType() {
        return TYP_TXT;
    }

    public String getReportTypeString() {
        return "txt";
    }

    public boolean isPageBasedReport() {
        return true;
    }

    /** The TXT format does not support embedded data. */
    public void setEmbededDataMode(int dataMode)  {
        // Only bit 16 is tested: 17 (DATA plus EMBED) throws, while 1 passes.
        if ((dataMode & ProcessReportAPI.DATA_MODE_EMBED) != 0)
          throw new IllegalArgumentException("the TXT format does not support embedded data");
    }

    public boolean isUseMargins() {
        return useMargins;
    }

    public void setUseMargins(boolean val) {
        useMargins = val;
    }

    /**
     * RENDER_EXTENT_CROP_MARGINS if margins are used, else RENDER_EXTENT_ALL.
     */
    public int getRenderExtent() {
        return (useMargins ? RENDER_EXTENT_CROP_MARGINS : RENDER_EXTENT_ALL);
    }

    public void setRenderExtent(int val) {
        // RENDER_EXTENT_CROP_CONTENT (2) and any other value are rejected here, because one
        // boolean can hold only two extents.
        if ((val != RENDER_EXTENT_ALL) && (val != RENDER_EXTENT_CROP_MARGINS))
            throw new IllegalArgumentException("This class only supports RENDER_EXTENT_ALL & RENDER_EXTENT_CROP_MARGINS, you passed in " + val);
        useMargins = (val == RENDER_EXTENT_CROP_MARGINS);
    }

    public boolean isUseSoftEoln() {
        return useSoftEoln;
    }

    public void setUseSoftEoln(boolean val) {
        useSoftEoln = val;
    }

    public boolean isShowHeaders() {
        return showHeaders;
    }

    public void setShowHeaders(boolean val) {
        showHeaders = val;
    }

    public boolean isBreakPage() {
        return breakPage;
    }

    public void setBreakPage(boolean val) {
        breakPage = val;
    }


    /**
     * @return The font name used for the text output (e.g. "Courier").
     */
    public String getFont() {
        return font;
    }

    /**
     * @param val The font name to use for the text output (e.g. "Courier").
     */
    public void setFont(String val) {
        font = val;
    }


    /**
     * @return The font size in twentieths (1/20th) of a point.
     * @see #setFontSize
     */
    public int getFontSize() {
        return fontSize * 10;
    }

    /**
     * @param twips The font size in twentieths (1/20th) of a point.
     * @see #getFontSize
     */
    public void setFontSize(int twips) {
        // Integer division truncates: 245 stores 24 and reads back as 240.
        fontSize = twips / 10;
    }

    /**
     * Both arguments are ignored; every font reference resolves to the configured name.
     */
    protected String adjustFontName(DocHeader hdr, int font) {
        return this.font;
    }

    /**
     * The requested size is ignored.
     */
    public int adjustFontSize(int size) {
        // the configured size is used for all text
        return fontSize;
    }

    protected void addWatermark() {
        // A paragraph centred with 'c' that holds an ElementChar followed by the watermark text.
        ElementPara para = new ElementPara();
        para.getProperties().set(new HorzAlignProperty('c'));
        para.getChildren().add(new ElementChar());
        para.getChildren().add(new ElementText(getWatermarkText()));
        docToken.getElements().add(para);
    }

}
