/*
 * End marker for a q element, closing the open q tag.
 */
package net.evsavo.format.htm.parse;

class QEndTag extends HtmlElementTag {
    public QEndTag() {
        super("q");
    }
}
