/*
 * Concrete, unlike NamedTextProps, and adds editable and italic flags, a value and a description.
 */
package net.evsavo.document.model;

public class NamedTextProps2 extends TextPropsBase {
    public Boolean editable;
    public String value;
    public String description;
    public Boolean italic;
}
