/*
 * Closing marker paired with an ElementPara: it keeps a reference to the paragraph it ends and
 * reports that paragraph as its start element.
 */
package net.evsavo.document.element;

/**
 * Marks the end of a Paragraph.
 */
public class ElementParaEnd extends ElementPsuedoEnd {

    private ElementPara para;

    public ElementParaEnd(ElementPara para) {
        this.para = para;
    }

    /**
     * The copy shares the same paragraph reference as the original instead of copying the
     * paragraph.
     */
    public ElementParaEnd(ElementParaEnd copy) {
        super(copy);
        this.para = copy.para;
    }

    public ElementPara getPara() {
        return para;
    }

    @Override
    public Element getStartElement() {
        return para;
    }

    /**
     * Equality ignores the paragraph, so any two paragraph end markers compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ElementParaEnd;
    }

    @Override
    public ElementParaEnd duplicate(int bodyMode, int depth) {
        return new ElementParaEnd(this);
    }

    @Override
    public int getType() {
        return 35;
    }

    @Override
    public String toString() {
        return "ElementParaEnd:" + para.getReferenceId();
    }

}
