package layout2;

import java.util.HashMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ProcessReport;

/**
 * This class holds state that needs to be passed about during the current report execution - e.g.
 * header, page counter, <I>etc</I>.
 */
public class ReportContext {
    /** A object to handle basic text metrics. */
    private TextMetrics textMetrics;
    /** The current report. */
    private ProcessReport processReport;
    /** The header for the current document. */
    private DocHeader header;
    /** If an exception occurs (i.e. bad tag) we normally ignore it and do our best, but in unit testing
          we want it to stop. */
    private boolean strict;
    /** If we are currently refreshing. */
    private boolean refreshing;
    /** if fields are enabled. */
    private boolean fieldsEnabled = true;
    /** current page number. */
    private int pageNum = -1;
    /** true if we are in the first pass of the layout. */
    private boolean firstPass;
    /** If we need to cache elements, the main place to do that is here, in an HashMap. */
    HashMap cache;
    /** Data for fields that is independent of current flow. */
    private ElementField.FieldData fieldData;

    /**
     * Create the context for a report.
     *
     * @param processReport  The current report job.
     * @param header  The current document's header
     * @param textMetrics  Tools to measure the text/image.
     * @param strict true for things to fail if they should.
     */
    public ReportContext(ProcessReport processReport, DocHeader header, TextMetrics textMetrics, boolean strict) {
        // fieldData is made once from this header. There is no setter for header, so the two stay
        // matched.
        this.processReport = processReport;
        this.header = header;
        this.textMetrics = textMetrics;
        this.strict = strict;
        this.fieldData = new ElementField.FieldData(header);

        // A context starts in the first pass, and pageNum stays -1 until setPageNum is called.
        firstPass = true;
        // cache is package-visible and is also returned by getCache, so both reach the same map.
        cache = new HashMap();
    }

    /**
     * Get a object to handle basic text metrics.
     *
     * @return A object to handle basic text metrics.
     */
    public TextMetrics getTextMetrics() {
        return textMetrics;
    }

    /**
     * Get the current report. The core data that the regions are generating their content from.
     *
     * @return The current report.
     */
    public ProcessReport getProcessReport() {
        return processReport;
    }

    /**
     * Get the header for the current document. While this is a part of the current template,
     * it is provided here as this is the first place both the current template and the current data is
     * available.
     *
     * @return The header for the current document
     */
    public DocHeader getHeader() {
        return header;
    }

    /**
     * If an exception occurs (i.e. bad tag) we normally ignore it and do our best, but in unit testing
     * we want it to throw the exception.
     *
     * @return true if should throw exceptions, false if we can drive on
     */
    public boolean isStrict() {
        // When true, errors such as a bad tag are to be thrown rather than passed over.
        return (strict);
    }


    public ElementField.FieldData getFieldData() {
        return fieldData;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * fieldsEnabled is true unless it has been set otherwise.
     */
    public boolean isFieldsEnabled() {
        return fieldsEnabled;
    }

    public void setFieldsEnabled(boolean fieldsEnabled) {
        this.fieldsEnabled = fieldsEnabled;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public boolean isFirstPass() {
        return firstPass;
    }

    public void setFirstPass(boolean firstPass) {
        this.firstPass = firstPass;
    }

    /**
     * Returns the map itself, not a copy, so entries added by one caller are seen by every user of
     * this context.
     */
    public HashMap getCache() {
        return cache;
    }
}
