/*
 * Marks the end of one footnote and exposes the footnote it closes, both through getStart and as
 * its paired element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.FootnoteHolder;

public class ElementFootnoteEnd
        extends ElementPsuedoEnd {
    private ElementFootnote start;

    public ElementFootnoteEnd(ElementFootnote element) {
        this.start = element;
    }

    public ElementFootnoteEnd(ElementFootnoteEnd element) {
        super(element);
        // Both markers refer to the same footnote object.
        this.start = element.start;
    }

    public ElementFootnoteEnd copyAt(int size, int offset) {
        return new ElementFootnoteEnd(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Every footnote end marker equals every other one, whatever footnote it closes.
        return obj instanceof ElementFootnoteEnd;
    }

    public ElementFootnote getStart() {
        return this.start;
    }

    @Override
    public Element getPairedElement() {
        return this.start;
    }

    @Override
    public int getType() {
        return 50;
    }

    @Override
    public String toString() {
        return "footnoteEnd";
    }

    public ElementFootnoteEnd(FootnoteHolder props) {
        super(props);
        // start remains null when the holder has no footnote.
        if (props.footnote != null) {
            this.start = props.footnote;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
