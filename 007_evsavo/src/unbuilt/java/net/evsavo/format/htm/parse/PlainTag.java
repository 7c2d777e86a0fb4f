/*
 * Tag with a caller-given name and no attribute text; it is not a container.
 */
package net.evsavo.format.htm.parse;

class PlainTag extends HtmlTag2 {
    public PlainTag(String tagName) {
        super(tagName, null);
    }
}
