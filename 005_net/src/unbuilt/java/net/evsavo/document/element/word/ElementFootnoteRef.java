package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;

/**
 * Works to give the footnote number for a footnote on the page.
 */
public class ElementFootnoteRef extends ElementDisplay {
    /** The id used to tie the docx footnote with it's reference, and the id used to tie the reference with the actual footnote information (the actual text, formatting, etc.). */
    private int id;

    /**
     * Constructor.
     * @param id the id of the footnote this corresponds to.
     */
    public ElementFootnoteRef(final int id) {
        this.id = id;
    }

    /**
     * Copy constructor.
     * @param elem the one to copy.
     */
    public ElementFootnoteRef(final ElementFootnoteRef elem) {
        super(elem);
        // The id is copied by value, so both elements refer to the same footnote.
        this.id = elem.id;
    }
    /** {@inheritDoc} */
    @Override
    public ElementFootnoteRef duplicate(final int newStart, final int newLen) {
        // Both arguments are ignored; every duplicate is a full copy.
        return new ElementFootnoteRef(this);
    }

     /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // copySubDocFlag has no effect here.
        return new ElementFootnoteRef(this);
    }

    /**
     * Get the text in this field (the footnote id).
     * @return The text in this field.
     */
    @Override
    public String getText() {
        // The text is the raw id in decimal (id 3 gives "3"), not a formatted footnote number.
        return Integer.toString(id);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 49;
    }
}
