/*
 * Opening font tag; it holds the styled content as children.
 */
package net.evsavo.format.htm.parse;

class FontTag extends ContainerTag {
    public FontTag(String tagAttrs) {
        super("font", tagAttrs);
    }

}
