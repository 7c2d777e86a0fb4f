/*
 * Models a container element whose list body holds footnotes, paired with an
 * ElementFootnoteBlockEnd marker. Each copy is reported through Diagnostics.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.model.BodyHolderProps;
import net.evsavo.env.Diagnostics;

public class ElementFootnoteBlock extends Element implements IElementBody {
    private ListBody body;

    public ElementFootnoteBlock() {
        this.body = new ListBody(this);
    }

    public ElementFootnoteBlock(ElementFootnoteBlock element) {
        super(element);
        // Copying is reported as unexpected, and the body is copied at offset 0.
        Diagnostics.reportUnexpected();
        this.body = copyBody(this, element.body, 0);
    }

    public ElementFootnoteBlock copyAt(int position, int offset) {
        Diagnostics.reportUnexpected();
        // The copy constructor reports and copies the body once at offset 0; that body is then
        // replaced by a second copy at the requested offset, so each call reports twice.
        ElementFootnoteBlock element = new ElementFootnoteBlock(this);
        element.body = copyBody(element, this.body, offset);
        return element;
    }

    @Override
    public int getType() {
        return 56;
    }

    @Override
    public ListBody getListBody() {
        return this.body;
    }

    @Override
    public String queryableName() {
        return "footnotes";
    }

    @Override
    public Element getPairedElement() {
        return new ElementFootnoteBlockEnd(this);
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    public ElementFootnoteBlock(BodyHolderProps props) {
        super(props);
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
