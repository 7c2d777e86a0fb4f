/*
 * End marker for a pre element, closing the open pre tag.
 */
package net.evsavo.format.htm.parse;

class PreEndTag extends HtmlElementTag {
    public PreEndTag() {
        super("pre");
    }
}
