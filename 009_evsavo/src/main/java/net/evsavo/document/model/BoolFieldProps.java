/*
 * Content-control entry with one boxed enabled flag, which stays null until assigned.
 */
package net.evsavo.document.model;

public class BoolFieldProps extends ContentControlEntry {
    public Boolean enabled;
}
