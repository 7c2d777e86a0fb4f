/*
 * Copies a paragraph as a form field marker that shares the source paragraph's props object.
 */
package net.evsavo.document.element;

public class ElementParaCopy extends ElementPara implements FormFieldMarker {
    public ElementParaCopy(ElementPara elem) {
        super(elem, 1, 1);
    }
}
