package net.evsavo.document;

import net.evsavo.document.element.Element;

/**
 * Methods available on Elements that have a main content body.
 */
public interface IElementBody  {

    /**
     * The element's main body, returned as a ListBody.
     */
    public ListBody getListBody();
    public Element getElement();
    public boolean hasContent();
}
