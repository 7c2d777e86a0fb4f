/*
 * Content-control entry with a values array and a boxed selected index.
 */
package net.evsavo.document.model;

public class ListFieldProps extends ContentControlEntry {
    public String[] values;
    public Integer selectedIndex;
}
