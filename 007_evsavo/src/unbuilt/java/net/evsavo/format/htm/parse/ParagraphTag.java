/*
 * Opening p tag; it holds the paragraph's content as children.
 */
package net.evsavo.format.htm.parse;

class ParagraphTag extends ContainerTag {
    public ParagraphTag(String tagAttrs) {
        super("p", tagAttrs);
    }
}
