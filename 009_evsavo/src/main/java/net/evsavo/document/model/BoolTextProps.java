/*
 * Adds an index, a count, and visible and required flags to NamedTextProps2.
 */
package net.evsavo.document.model;

public class BoolTextProps extends NamedTextProps2 {
    public Integer index;
    public Boolean visible;
    public Integer count;
    public Boolean required;
}
