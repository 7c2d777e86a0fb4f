/*
 * Marks the end of an alternate-content element and links back to the start element it closes.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.AlternateContentHolder;

public class ElementAlternateContentEnd
        extends ElementPsuedoEnd {
    private ElementAlternateContent start;

    public ElementAlternateContentEnd(ElementAlternateContent element) {
        this.start = element;
    }

    public ElementAlternateContentEnd(ElementAlternateContentEnd element) {
        super(element);
        // The copy refers to the same start element, not to a copy of it.
        this.start = element.start;
    }

    @Override
    public Element duplicate(int position, int offset) {
        return new ElementAlternateContentEnd(this);
    }

    @Override
    public Element getPairedElement() {
        return this.start;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two end markers of this class compare equal, whatever their start elements.
        return obj instanceof ElementAlternateContentEnd;
    }

    @Override
    public int getType() {
        return 40;
    }

    @Override
    public String toString() {
        return "alternateContentEnd";
    }

    public ElementAlternateContentEnd(AlternateContentHolder props) {
        super(props);
        // When the holder has no alternate content, start stays null and getPairedElement returns
        // null.
        if (props.alternateContent != null) {
            this.start = props.alternateContent;
        }
    }
}
