package net.evsavo.document.element.content_control;

import java.util.Objects;

import net.evsavo.document.element.Element;

/**
 * A content control is a logical unit of content in a document. A good analogy to this element is internal forms,
 * or permission regions. The concept of a content control is that of a stable container that can be used by itself
 * or in conjunction with other document elements or web elements to associate some portion of the document with
 * semantics.  The content control is then intended to be a container for either inline elements, block elements,
 * or individual table cells.
 */
public abstract class ElementContentControlBase extends Element
{
    /**
     * Values for mode, as passed to the constructor.
     */
    public static final int MODE_TAG = 0;
    public static final int MODE_CELL = 1;
    public static final int MODE_INLINE = 2;
    public static final int MODE_BLOCK = 3;
    public static final int MODE_ROW = 4;

    protected String sdtPr; // w:sdtPr element in w:sdt element
    protected String sdtEndPr; // w:sdtEndPr element in w:sdt element
    protected int mode;
    protected boolean populated = false;

    protected ElementContentControlBase()
    {
    }

    public ElementContentControlBase(int mode, String sdtPr, String sdtEndPr)
    {
        this.mode = mode;
        this.sdtPr = sdtPr;
        this.sdtEndPr = sdtEndPr;
    }

    /**
     * Copies the mode, both property strings and the populated flag, along with the Element state.
     */
    protected ElementContentControlBase(ElementContentControlBase control)
    {
        super(control);
        this.mode = control.mode;
        this.sdtPr = control.sdtPr;
        this.sdtEndPr = control.sdtEndPr;
        this.populated = control.populated;
    }

    public String getSdtPr()
    {
        return sdtPr;
    }

    public String getSdtEndPr()
    {
        return sdtEndPr;
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isPopulated()
    {
        return populated;
    }

    public void setPopulated(boolean populated)
    {
        this.populated = populated;
    }

    public boolean isDynamic()
    {
        return false;
    }

    /**
     * The getClass comparison means a base instance never equals a subclass instance. Either
     * property string may be null, as for an sdt without w:sdtEndPr.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElementContentControlBase that = (ElementContentControlBase) o;

        if (mode != that.mode) return false;
        if (populated != that.populated) return false;
        if (!Objects.equals(sdtEndPr, that.sdtEndPr)) return false;
        if (!Objects.equals(sdtPr, that.sdtPr)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = Objects.hashCode(sdtPr);
        result = 31 * result + Objects.hashCode(sdtEndPr);
        result = 31 * result + mode;
        result = 31 * result + (populated ? 1 : 0);
        return result;
    }
}
