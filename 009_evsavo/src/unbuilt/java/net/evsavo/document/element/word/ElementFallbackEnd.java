/*
 * Marks the end of a fallback element and returns that fallback as its paired element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.FallbackHolder;

public class ElementFallbackEnd
        extends ElementPsuedoEnd {
    private ElementFallback start;

    public ElementFallbackEnd(ElementFallback element) {
        this.start = element;
    }

    public ElementFallbackEnd(ElementFallbackEnd element) {
        super(element);
        // start is shared with the source marker, not copied.
        this.start = element.start;
    }

    public ElementFallbackEnd copyAt(int size, int offset) {
        // Both arguments are ignored.
        return new ElementFallbackEnd(this);
    }

    @Override
    public Element getPairedElement() {
        return this.start;
    }

    @Override
    public boolean equals(Object obj) {
        // All fallback end markers compare equal to one another.
        return obj instanceof ElementFallbackEnd;
    }

    @Override
    public int getType() {
        return 44;
    }

    @Override
    public String toString() {
        return "fallbackEnd";
    }

    public ElementFallbackEnd(FallbackHolder props) {
        super(props);
        // start stays null when the holder has no fallback.
        if (props.fallback != null) {
            this.start = props.fallback;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
