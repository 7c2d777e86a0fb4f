package net.evsavo.document.element;

/**
 * Marks an element as being, or containing, a form field.
 */
public interface FormFieldMarker {
}
