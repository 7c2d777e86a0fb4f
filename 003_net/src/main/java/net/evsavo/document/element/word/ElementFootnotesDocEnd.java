/*
 * End marker closing an ElementFootnotesDoc; it keeps the start element it was made for and
 * returns it from getStartElement.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnotesDocEnd extends ElementPsuedoEnd {
    ElementFootnotesDoc doc;

    public ElementFootnotesDocEnd(ElementFootnotesDoc doc) {
        this.doc = doc;
    }

    public ElementFootnotesDocEnd(ElementFootnotesDocEnd orig) {
        super(orig);
        // Duplicates share the same start element reference instead of copying it.
        doc = orig.doc;
    }

    @Override
    public ElementFootnotesDocEnd duplicate(int blockId, int iid) {
        return new ElementFootnotesDocEnd(this);
    }

    @Override
    public Element getStartElement() {
        return doc;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTES_DOC_END;
    }
}
