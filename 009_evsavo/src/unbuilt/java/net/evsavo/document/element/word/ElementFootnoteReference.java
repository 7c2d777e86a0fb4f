/*
 * Models a displayed footnote reference made of a footnote id and a custom-mark-follows flag, and
 * shows the id as its display text. Copies get a fresh flag object filled through
 * BoolProperty.assign. The props constructor takes the supplied flag object as is. Equality and
 * hashing use the flag's value and the id.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.model.SizedBoolProps;

public class ElementFootnoteReference extends ElementDisplay {
    private BoolProperty customMarkFollows;
    private int footnoteId;

    public ElementFootnoteReference(int footnoteId) {
        this.customMarkFollows = new BoolProperty();
        this.footnoteId = footnoteId;
    }

    public ElementFootnoteReference(ElementFootnoteReference element, int offset) {
        super(element);
        this.customMarkFollows = new BoolProperty();
        // assign receives the same code that getType returns.
        this.customMarkFollows.assign(element.customMarkFollows, 47);
        this.footnoteId = element.footnoteId;
    }

    public ElementFootnoteReference copyAt(int size, int offset) {
        return new ElementFootnoteReference(this, offset);
    }

    @Override
    public String getDisplayType() {
        return Integer.toString(this.footnoteId);
    }

    public BoolProperty getCustomMarkFollows() {
        return this.customMarkFollows;
    }

    public int getFootnoteId() {
        return this.footnoteId;
    }

    public void setFootnoteId(int value) {
        this.footnoteId = value;
    }

    @Override
    public int getType() {
        return 47;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        ElementFootnoteReference other = (ElementFootnoteReference)obj;
        // Compares flag values, not the BoolProperty objects, so separately built flags with the
        // same value count as equal.
        if (this.customMarkFollows.getValue() != other.customMarkFollows.getValue()) {
            return false;
        }
        if (this.footnoteId != other.footnoteId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a set flag with id 5 hashes to 36, and a clear flag with id 5 hashes to 5.
        return (this.customMarkFollows.getValue() ? 31 : 0) + this.footnoteId;
    }

    public ElementFootnoteReference(SizedBoolProps props) {
        super(props);
        this.customMarkFollows = new BoolProperty();
        if (props.flag != null) {
            // The props flag object replaces the fresh one and is shared with the props, not
            // copied.
            this.customMarkFollows = props.flag;
        }
        if (props.sizeValue != null) {
            this.footnoteId = props.sizeValue;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
