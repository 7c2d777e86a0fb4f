/*
 * Marks the end of a footnote block and returns that block as its paired element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.FootnoteBlockHolder;

public class ElementFootnoteBlockEnd extends ElementPsuedoEnd {
    /**
     * Package-private, unlike the start fields of the other end markers; null when built from a
     * holder without a block.
     */
    ElementFootnoteBlock start;

    public ElementFootnoteBlockEnd(ElementFootnoteBlock element) {
        this.start = element;
    }

    public ElementFootnoteBlockEnd(ElementFootnoteBlockEnd element) {
        super(element);
        this.start = element.start;
    }

    public ElementFootnoteBlockEnd copyAt(int position, int offset) {
        // Both arguments are ignored; the copy shares the same start block.
        return new ElementFootnoteBlockEnd(this);
    }

    @Override
    public Element getPairedElement() {
        return this.start;
    }

    @Override
    public int getType() {
        return 57;
    }

    public ElementFootnoteBlockEnd(FootnoteBlockHolder props) {
        super(props);
        if (props.footnoteBlock != null) {
            this.start = props.footnoteBlock;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
