/*
 * Adds a position, a length and a String array to NamedTextProps2's text fields.
 */
package net.evsavo.document.model;

public class ArrayTextProps extends NamedTextProps2 {
    public Integer position;
    public Integer length;
    public String[] options;
}
