/*
 * Models a footnotes document element with no fields of its own: copying and props construction
 * defer to Element, and duplicate ignores its position and offset.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.model.FootnotesDocProps;

public class ElementFootnotesDoc
        extends Element {
    public ElementFootnotesDoc() {
    }

    public ElementFootnotesDoc(ElementFootnotesDoc element) {
        super(element);
    }

    public ElementFootnotesDoc copyAt(int position, int offset) {
        return new ElementFootnotesDoc(this);
    }

    @Override
    public int getType() {
        return 51;
    }

    public ElementFootnotesDoc(FootnotesDocProps props) {
        super(props);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
