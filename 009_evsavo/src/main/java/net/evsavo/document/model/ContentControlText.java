/*
 * Content-control entry that adds a plain text string; FieldTextProps extends it.
 */
package net.evsavo.document.model;

public class ContentControlText extends ContentControlEntry {
    public String text;
}
