/*
 * Adds a ListBody and a text string to the shared element fields.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;

public class BodyTextProps extends BaseElementProps {
    public ListBody body;
    public String text;
}
