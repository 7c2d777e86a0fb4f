/*
 * List item data: a label, number text, a ListBody and a raw Map of attributes.
 */
package net.evsavo.document.model;

import java.util.Map;

import net.evsavo.document.ListBody;

public class ListItemProps extends BaseElementProps {
    public String label;
    public ListBody body;
    public String numberText;
    public Map attributes;
}
