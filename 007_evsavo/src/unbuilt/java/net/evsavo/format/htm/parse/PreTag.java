/*
 * Opening pre tag; it holds the preformatted content as children.
 */
package net.evsavo.format.htm.parse;

class PreTag extends ContainerTag {
    public PreTag(String tagAttrs) {
        super("pre", tagAttrs);
    }
}
