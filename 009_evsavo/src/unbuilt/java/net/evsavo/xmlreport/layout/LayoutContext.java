/*
 * Holds the settings and mutable flags shared by one layout run. The text metrics, owning report,
 * document header and split permission are fixed at construction. Visibility, suppression, nesting
 * depth, a started flag, the widest width seen and a footnote cache can change during the run.
 * Field data is derived from the header once, in the constructor.
 */
package net.evsavo.xmlreport.layout;

import java.util.HashMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics;

public class LayoutContext
{
    private TextMetrics metrics;
    private ProcessReport report;
    private DocHeader header;
    private boolean splitAllowed;
    private boolean suppressed;
    private boolean visible;
    private int depth;
    private boolean started;
    private int maxWidth = 0;
    private HashMap<Integer,LayoutCache.Entry> footnotes;
    private ElementField.FieldData fieldData;

    public LayoutContext(ProcessReport owner, DocHeader header, TextMetrics metrics, boolean splitAllowed)
    {
        visible = true;
        // -1 means not nested; FootnoteLayout only accepts a type-1 break at this depth.
        depth = -1;
        this.report = owner;
        this.header = header;
        this.metrics = metrics;
        this.splitAllowed = splitAllowed;
        fieldData = new ElementField.FieldData(header);
        started = true;
        footnotes = new HashMap<Integer, LayoutCache.Entry>();
        maxWidth = 0;
    }

    public TextMetrics getMetrics()
    {
        return metrics;
    }

    public ProcessReport getReport()
    {
        return report;
    }

    public DocHeader getHeader()
    {
        return header;
    }

    public boolean isSplitAllowed()
    {
        return splitAllowed;
    }

    public ElementField.FieldData getFieldData()
    {
        return fieldData;
    }

    public boolean isSuppressed()
    {
        return suppressed;
    }

    public void setSuppressed(boolean value)
    {
        suppressed = value;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean value)
    {
        visible = value;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int value)
    {
        depth = value;
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setStarted(boolean value)
    {
        started = value;
    }

    public int getMaxWidth()
    {
        return maxWidth;
    }

    /**
     * maxWidth only grows; a smaller value leaves it unchanged, so 300 then 200 keeps 300.
     */
    public void raiseMaxWidth(int value)
    {
        maxWidth = Math.max(value, maxWidth);
    }

    /**
     * Returns the live map, so entries added by callers are shared through this context.
     */
    public HashMap<Integer, LayoutCache.Entry> getFootnotes()
    {
        return footnotes;
    }
}
