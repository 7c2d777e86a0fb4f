package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Psuedo end to ElementFootNote.
 */
public class ElementFootnoteEnd extends ElementPsuedoEnd {
    /** The corresponding footnote start. */
    private ElementFootnote footnote;

    /**
     * Constructor.
     * @param footnote the corresponding start.
     */
    public ElementFootnoteEnd(final ElementFootnote footnote) {
        this.footnote = footnote;
    }

    /**
     * Copy constructor.
     * @param elementEnd the one to copy.
     */
    public ElementFootnoteEnd(final ElementFootnoteEnd elementEnd) {
        super(elementEnd);
        // The copy points at the same ElementFootnote instance as the source; the start is not
        // copied.
        footnote = elementEnd.footnote;
    }
    /** {@inheritDoc} */
    @Override
    public ElementFootnoteEnd duplicate(int pos, int len) {
        // Position and length are ignored. The result always shares the same start footnote.
        return new ElementFootnoteEnd(this);
    }

    /**
     * Tells if some other Element is equal to this one.
     * @param obj Element object to be compared for equality with this one.
     * @return true is two Elements are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Any two footnote ends compare equal, whichever footnote they close.
        return obj instanceof ElementFootnoteEnd;
    }

    /**
     * Get the corresponding ElementFootnote.
     * @return ElementFootnote the corresponding start. 
     */
    public ElementFootnote getFootnote() {
        return footnote;
    }

    /**
     * Get the corresponding start element for this end element.
     * @return The corresponding start element.
     */
    @Override
    public Element getStartElement() {
        return footnote;
    }
 
    /** {@inheritDoc}
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // This goes through the one-argument constructor, so superclass state from this end is not
        // carried over, unlike duplicate.
        return new ElementFootnoteEnd(footnote);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 50;
    }

    /**
     * Get a text version of this.
     * @return A text version of this.
     */
    @Override
    public String toString() {
        return "footnoteEnd";
    }
}
