/*
 * Extends NamedProps with a ListBody, placeholder text and its showing flag, a tag, and start and
 * end ElementContentControl references.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.content_control.ElementContentControl;

public class ContentControlProps extends NamedProps {
    public ListBody body;
    public String placeholderText;
    public Boolean showingPlaceholder;
    public String tag;
    public ElementContentControl startElement;
    public ElementContentControl endElement;
}
