package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Ends off a textbox.
 */
public class ElementTextboxEnd extends ElementPsuedoEnd {
    /** Textbox this is the end of. */
    private ElementTextbox textbox;

    /**
     * Constructor.
     * @param textbox the corresponding start.
     */
    public ElementTextboxEnd(final ElementTextbox textbox) {
        this.textbox = textbox;
    }

    /**
     * Copy constructor.
     * @param elementEnd the one to copy.
     */
    public ElementTextboxEnd(final ElementTextboxEnd elementEnd) {
        super(elementEnd);
        // The copy shares the same ElementTextbox start; the start is not copied.
        textbox = elementEnd.textbox;
    }
    /** {@inheritDoc} */
    @Override
    public ElementTextboxEnd duplicate(int newStart, int newLen) {
        // Both arguments are ignored.
        return new ElementTextboxEnd(this);
    }

    /**
     * Tells if some other Element is equal to this one.
     * @param obj Element object to be compared for equality with this one.
     * @return true is two Elements are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Any two textbox ends compare equal, whichever textbox they close.
        return obj instanceof ElementTextboxEnd;
    }

    /**
     * Get the corresponding ElementTextbox.
     * @return ElementTextbox the corresponding start. 
     */
    public ElementTextbox getTextbox() {
        // Returns the same instance as getStartElement, typed as ElementTextbox.
        return textbox;
    }

    /**
     * Get the corresponding start element for this end element.
     * @return The corresponding start element.
     */
    @Override
    public Element getStartElement() {
        return textbox;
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
        return new ElementTextboxEnd(textbox);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 30;
    }

    /**
     * Get a text version of this.
     * @return A text version of this.
     */
    @Override
    public String toString() {
        return "textBoxEnd";
    }
}
