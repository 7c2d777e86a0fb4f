package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * Starts off the footnotes subdoc.
 */
public class ElementFootnotesDoc extends Element {
    /**
     * Constructor.
     */
    public ElementFootnotesDoc() {
    }

    /**
     * Dup constructor.
     * @param doc the one to duplicate.
     */
    public ElementFootnotesDoc(final ElementFootnotesDoc doc) {
        // Copies only what the superclass copy constructor carries, because this class adds no
        // fields.
        super(doc);
    }
    /** {@inheritDoc} */
    @Override
    public ElementFootnotesDoc duplicate(final int newStart, final int newLen) {
        // Both arguments are ignored.
        return new ElementFootnotesDoc(this);
    }

     /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // copySubDocFlag has no effect, so the result is the same as duplicate.
        return new ElementFootnotesDoc(this);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 51;
    }
}
