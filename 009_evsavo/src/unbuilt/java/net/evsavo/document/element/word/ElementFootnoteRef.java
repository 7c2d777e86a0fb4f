/*
 * Models a displayed reference to a footnote by its integer id and uses that id as its display
 * text.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.model.SizedIntProps;

public class ElementFootnoteRef
        extends ElementDisplay {
    private int footnoteId;

    public ElementFootnoteRef(int footnoteId) {
        this.footnoteId = footnoteId;
    }

    public ElementFootnoteRef(ElementFootnoteRef element) {
        super(element);
        this.footnoteId = element.footnoteId;
    }

    public ElementFootnoteRef copyAt(int size, int offset) {
        // Both arguments are ignored.
        return new ElementFootnoteRef(this);
    }

    public int getFootnoteId() {
        return this.footnoteId;
    }

    public void setFootnoteId(int value) {
        this.footnoteId = value;
    }

    @Override
    public String getDisplayType() {
        // Example: id 12 displays as "12".
        return Integer.toString(this.footnoteId);
    }

    @Override
    public int getType() {
        return 49;
    }

    public ElementFootnoteRef(SizedIntProps props) {
        super(props);
        if (props.sizeHint != null) {
            // The id comes from props.sizeHint and stays 0 when that is null.
            this.footnoteId = props.sizeHint;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
