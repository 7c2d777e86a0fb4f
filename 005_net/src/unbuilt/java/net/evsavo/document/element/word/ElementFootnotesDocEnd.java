package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Ends off the footnotes document.
 */
public class ElementFootnotesDocEnd extends ElementPsuedoEnd {
    /**
     * Link to the matching start element. Both copy paths share this reference instead of copying
     * it.
     */
    ElementFootnotesDoc doc;
    /**
     * Constructor.
     * @param doc the corresponding start.
     */
    public ElementFootnotesDocEnd(final ElementFootnotesDoc doc) {
        this.doc = doc;
    }

    /**
     * Copy constructor.
     * @param elementEnd the one to copy.
     */
    public ElementFootnotesDocEnd(final ElementFootnotesDocEnd elementEnd) {
        super(elementEnd);
        doc = elementEnd.doc;
    }
    /** {@inheritDoc} */
    @Override
    public ElementFootnotesDocEnd duplicate(int pos, int len) {
        // Position and length are ignored.
        return new ElementFootnotesDocEnd(this);
    }

    /**
     * Get the corresponding start element for this end element.
     * @return The corresponding start element.
     */
    @Override
    public Element getStartElement() {
        return doc;
    }
 
    /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // This is built from the start link alone, so superclass state from this end is not
        // carried over, unlike duplicate.
        return new ElementFootnotesDocEnd(doc);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 52;
    }
}
