/*
 * Adds a label, a pattern, a hint and a boxed maximum length to NamedTextProps2.
 */
package net.evsavo.document.model;

public class LabelTextProps extends NamedTextProps2 {
    public String label;
    public String pattern;
    public Integer maxLength;
    public String hint;
}
