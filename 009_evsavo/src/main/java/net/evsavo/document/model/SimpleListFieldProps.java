/*
 * Adds nothing to ListFieldProps; the values and selected index are inherited.
 */
package net.evsavo.document.model;

public class SimpleListFieldProps extends ListFieldProps {
}
