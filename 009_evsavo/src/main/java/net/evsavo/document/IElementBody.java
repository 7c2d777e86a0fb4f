package net.evsavo.document;

import net.evsavo.document.element.Element;

/**
 * Methods available on Elements that have a main content body.
 */
public interface IElementBody extends ElementContainer {

    /**
     * The element's main body, returned as a ListBody.
     */
    public ListBody getListBody();
    public Element getElement();
    public boolean hasContent();

    /**
     * The main body under the ElementContainer name.
     */
    default ElementList getElementBody() {
        return getListBody();
    }

    /**
     * The end marker under the ElementContainer name.
     */
    default Element createElementEnd() {
        return getElement();
    }
}
