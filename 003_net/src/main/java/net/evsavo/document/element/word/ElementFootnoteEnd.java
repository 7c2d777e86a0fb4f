/*
 * End marker for an ElementFootnote; it holds the footnote it closes so getStartElement and
 * getFootnote can return it.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * End marker of a footnote.
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnoteEnd extends ElementPsuedoEnd {
    private ElementFootnote footnote;

    public ElementFootnoteEnd(ElementFootnote footnote) {
        super();
        this.footnote = footnote;
    }

    public ElementFootnoteEnd(ElementFootnoteEnd orig) {
        super(orig);
        // Duplicates keep pointing at the same footnote object.
        footnote = orig.footnote;
    }

    @Override
    public ElementFootnoteEnd duplicate(int blockId, int iid) {
        return new ElementFootnoteEnd(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the class is tested, so any two ElementFootnoteEnd objects compare equal, whichever
        // footnote they close.
        return obj instanceof ElementFootnoteEnd;
    }

    public ElementFootnote getFootnote() {
        return footnote;
    }

    @Override
    public Element getStartElement() {
        return footnote;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTE_END;
    }

    @Override
    public String toString() {
        return "footnoteEnd";
    }
}
