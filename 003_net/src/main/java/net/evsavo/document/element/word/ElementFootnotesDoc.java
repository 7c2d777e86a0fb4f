package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * Start of the list of all the footnotes.
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnotesDoc extends Element {
    /**
     * Has no state of its own beyond Element.
     */
    public ElementFootnotesDoc() {
    }

    public ElementFootnotesDoc(ElementFootnotesDoc orig) {
        super(orig);
    }

    @Override
    public ElementFootnotesDoc duplicate(int blockId, int iid) {
        return new ElementFootnotesDoc(this);
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTES_DOC;
    }
}
