/*
 * Container tag named "caption" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class CaptionOpenTag extends ContainerTag {
    public CaptionOpenTag(String tagAttrs) {
        super("caption", tagAttrs);
    }
}
