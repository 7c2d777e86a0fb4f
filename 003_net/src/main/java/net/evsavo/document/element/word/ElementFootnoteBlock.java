/*
 * A container element that groups footnote content in its own ElementList body and is closed by
 * the ElementFootnoteBlockEnd that createElementEnd returns.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.env.DebugTrace;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnoteBlock extends Element implements ElementContainer {
    private ElementList body;

    public ElementFootnoteBlock() {
        body = new ElementList();
    }

    public ElementFootnoteBlock(ElementFootnoteBlock orig) {
        super(orig);
        DebugTrace.trace();
        // The copy constructor copies the children with iid 0.
        body = copyBody(orig.body, 0);
    }

    @Override
    public ElementFootnoteBlock duplicate(int blockId, int iid) {
        DebugTrace.trace();
        ElementFootnoteBlock newBlock = new ElementFootnoteBlock(this);
        // The body is copied again with the caller's iid, replacing the body the copy constructor
        // built with iid 0.
        newBlock.body = copyBody(body, iid);
        return newBlock;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTES_BLOCK;
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    @Override
    public Element createElementEnd() {
        return new ElementFootnoteBlockEnd(this);
    }

    public boolean isDynamic() {
        return false;
    }
}
