/*
 * End marker for an ol element, closing the open ol tag.
 */
package net.evsavo.format.htm.parse;

class OrderedListEndTag extends HtmlElementTag {
    public OrderedListEndTag() {
        super("ol");
    }
}
