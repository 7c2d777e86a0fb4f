/*
 * Closing marker for an ElementAlternateContent, created by its createElementEnd and pointing back
 * to it so that getStartElement can return the opening element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * End of alternatecontent.
 */
public class ElementAlternateContentEnd extends ElementPsuedoEnd {
    private ElementAlternateContent alternate;

    public ElementAlternateContentEnd(ElementAlternateContent alternate) {
        this.alternate = alternate;
    }

    public ElementAlternateContentEnd(ElementAlternateContentEnd element) {
        super(element);

        // The copy shares the same start element rather than duplicating it.
        alternate = element.alternate;
    }

    @Override
    public Element duplicate(int paragraph, int level) {
        return new ElementAlternateContentEnd(this);
    }

    @Override
    public Element getStartElement() {
        return alternate;
    }

    @Override
    public boolean equals(Object elem) {
        // Any two alternate-content ends are equal, whichever start they point to.
        return elem instanceof ElementAlternateContentEnd;

    }

    @Override
    public int getType() {
        return TYPE_ALTERNATE_CONTENT_END;
    }

    @Override
    public String toString() {
        return "alternateContentEnd";
    }
}
