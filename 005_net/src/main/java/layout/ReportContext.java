package layout;

import java.util.HashMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * State shared by one report's layout pass: measurer, header, field data, page position and a
 * general cache.
 */
public class ReportContext {
    private TextMeasurer textMeasurer;
    private ProcessReport report;
    private DocHeader header;
    private boolean optionFlag;
    private boolean modified;
    private boolean autoUpdate; // Default to TRUE
    /**
     * -1 until a page index is set.
     */
    private int pageIndex = -1;
    private boolean active;
    /**
     * Package-visible, and also returned as is by getCache, so every holder shares one map.
     */
    HashMap cache;          // general cache
    private ElementField.FieldData fieldData;

    /**
     * autoUpdate and active start true. Field data is built once from the header given here.
     */
    public ReportContext(ProcessReport report, DocHeader header, TextMeasurer textMeasurer, boolean optionFlag) {
        this.autoUpdate = true;
        this.report = report;
        this.header = header;
        this.textMeasurer = textMeasurer;
        this.optionFlag = optionFlag;
        fieldData = new ElementField.FieldData(header);
        this.active = true;
        cache =  new HashMap();
    }

    public TextMeasurer getTextMeasurer() {
        return textMeasurer;
    }

    public ProcessReport getReport() {
        return report;
    }

    public DocHeader getHeader() {
        return header;
    }

    public boolean isOptionFlag() {
        return optionFlag;
    }

    public ElementField.FieldData getFieldData() {
        return fieldData;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }


    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean b) {
        autoUpdate = b;
    }


    /**
     * Get the page index of the current page.
     *
     * @return the page index, -1 if not set
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Set the page index of the current page.
     *
     * @param pageIndex the page index
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Is the page we are currently on active in the report.
     *
     * @return true if the page we are on is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Set the flag which indicates the page we are on is active in the document.
     *
     * @param active true if the page we are on is active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap getCache() {
        return cache;
    }
}
