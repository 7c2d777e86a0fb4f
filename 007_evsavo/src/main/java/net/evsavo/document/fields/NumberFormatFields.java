/*
 * Holds a format id and code; both can be null.
 */
package net.evsavo.document.fields;

/**
 * Snapshot of the members of a NumberFormat2; a null member is not taken over.
 */
public class NumberFormatFields {
    public Integer formatId;
    public String formatCode;
}
