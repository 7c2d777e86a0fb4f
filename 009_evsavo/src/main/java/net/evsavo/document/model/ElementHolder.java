/*
 * Holds one Element reference, without the BaseElementProps fields that ElementHolderBase carries.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.Element;

public class ElementHolder {
    public Element element;
}
