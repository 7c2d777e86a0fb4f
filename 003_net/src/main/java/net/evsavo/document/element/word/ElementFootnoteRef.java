/*
 * Display element for a footnote reference mark whose text is its numeric id.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.ElementDisplay;

/**
 * Footnote reference.
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnoteRef extends ElementDisplay {
    private int id;

    public ElementFootnoteRef(int id) {
        this.id = id;
    }

    public ElementFootnoteRef(ElementFootnoteRef orig) {
        super(orig);
        id = orig.id;
    }

    @Override
    public ElementFootnoteRef duplicate(int blockId, int iid) {
        return new ElementFootnoteRef(this);
    }

    @Override
    public String getText() {
        // The text is the decimal id: id 12 shows as "12", and a negative id keeps its minus sign.
        return Integer.toString(id);
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTE_REF;
    }
}
