package net.evsavo.document.fields;

/**
 * Snapshot of the fields of an element, from which an element is created again. An element keeps
 * none of them but its new reference id.
 */
public class ElementProps {
}
