package net.evsavo.document.element;

import net.evsavo.document.model.ParaHolder;

/***
 * Record indicating the end of a paragraph.
 */
public class ElementParaEnd extends ElementPsuedoEnd
    {
    /** Paragraph that this is the end of. */
    private ElementPara para;

    public ElementParaEnd(ElementPara _para)
        {
        // The end holds the paragraph by reference, not a copy.
        para = _para;
        }

    /***
     *  Create a copy.
     */
    public ElementParaEnd(ElementParaEnd src)
        {
        super(src);
        para = src.para;
        }

    public ElementPara getPara()
        {
        return para;
        }

    @Override
    public Element getEndElement()
        {
        // The end element of a paragraph end is its own paragraph.
        return para;
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        // Any two paragraph ends are equal, whatever paragraph they close.
        if (!(o instanceof ElementParaEnd))
             return false;

        return true;
        }

    public ElementParaEnd copyAt(int options, int goodContent)
        {
        // options and goodContent are ignored; the copy points at the same paragraph.
        return new ElementParaEnd(this);
        }

    public int getType()
        {
        return 35;
        }

    public String toString()
        {
        // para must be non-null here.
        return "ElementParaEnd:" + para.getReferenceId();
        }

    /**
     * create an ElementParaEnd based on ParaHolder.
     */
    public ElementParaEnd(ParaHolder src)
        {
        super(src);
        // A null source paragraph leaves para null.
        if (src.paragraph != null) para = src.paragraph;
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    }
