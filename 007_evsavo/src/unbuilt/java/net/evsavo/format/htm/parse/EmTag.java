/*
 * Opening em tag; it holds the emphasized content as children.
 */
package net.evsavo.format.htm.parse;

class EmTag extends ContainerTag {
    public EmTag(String tagAttrs) {
        super("em", tagAttrs);
    }
}
