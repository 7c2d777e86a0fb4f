/*
 * Holds the fallback branch of an alternate-content block as a nested element body plus raw xml
 * text, and produces its matching ElementFallbackEnd.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;

/**
 * Element for Fallback blocks.
 */
public class ElementFallback extends Element implements ElementContainer {
    private ElementList body;
    private String xml;

    public ElementFallback() {
        body = new ElementList();
        // Stays empty until setXml is called.
        xml = "";
    }

    public ElementFallback(ElementFallback element, int level) {
        super(element);

        // The body is copied at the given level through copyBody, while the xml string is shared.
        body = copyBody(element.body, level);
        xml = element.xml;
    }

    @Override
    public ElementFallback duplicate(int paragraph, int level) {
        return new ElementFallback(this, level);
    }

    @Override
    public Element createElementEnd() {
        return new ElementFallbackEnd(this);
    }

    @Override
    public int getType() {
        return TYPE_FALLBACK;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    public boolean isDynamic() {
        return false;
    }     
}
