/*
 * End marker that closes an ElementFootnoteBlock; it keeps a reference to that block and returns
 * it as its start element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnoteBlockEnd extends ElementPsuedoEnd {
    ElementFootnoteBlock block;

    public ElementFootnoteBlockEnd(ElementFootnoteBlock block) {
        this.block = block;
    }

    public ElementFootnoteBlockEnd(ElementFootnoteBlockEnd orig) {
        super(orig);
        // The duplicate shares the block reference, so it still points at the same start element
        // as the original.
        block = orig.block;
    }

    @Override
    public ElementFootnoteBlockEnd duplicate(int blockId, int iid) {
        return new ElementFootnoteBlockEnd(this);
    }

    @Override
    public Element getStartElement() {
        return block;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTES_BLOCK_END;
    }
}
