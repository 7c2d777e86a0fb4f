/*
 * Extends ContentControlText's text with a separate field code string.
 */
package net.evsavo.document.model;

public class FieldTextProps extends ContentControlText {
    public String fieldCode;
}
