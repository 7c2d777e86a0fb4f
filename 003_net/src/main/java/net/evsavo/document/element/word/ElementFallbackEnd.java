/*
 * Closing marker for an ElementFallback, made by its createElementEnd; getStartElement returns
 * that fallback.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * End of Fallback.
 */
public class ElementFallbackEnd extends ElementPsuedoEnd {
    private ElementFallback fallback;

    public ElementFallbackEnd(ElementFallback fallback) {
        this.fallback = fallback;
    }

    public ElementFallbackEnd(ElementFallbackEnd element) {
        super(element);

        // Copies share the original fallback reference.
        fallback = element.fallback;
    }

    @Override
    public ElementFallbackEnd duplicate(int paragraph, int level) {
        // paragraph and level are unused here.
        return new ElementFallbackEnd(this);
    }

    @Override
    public Element getStartElement() {
        return fallback;
    }

    @Override
    public boolean equals(Object elem) {
        // Any ElementFallbackEnd equals any other, regardless of its fallback.
        return elem instanceof ElementFallbackEnd;

    }

    @Override
    public int getType() {
        return TYPE_FALLBACK_END;
    }

    @Override
    public String toString() {
        return "fallbackEnd";
    }
}
