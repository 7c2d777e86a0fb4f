/*
 * Abstract element whose subclasses each report a matching end element through getEndElement; its
 * constructors only pass their arguments to Element.
 */
package net.evsavo.document.element;

import net.evsavo.document.model.ElementHolderBase;

public abstract class ElementPsuedoEnd extends Element {

    /**
     * Default (empty) constructor.
     */
    protected ElementPsuedoEnd() {
    }

    protected ElementPsuedoEnd(Element el) {
        super(el);
    }


    public abstract Element getEndElement();

    public ElementPsuedoEnd(ElementHolderBase elBunch) {
        super(elBunch);
    }
}
