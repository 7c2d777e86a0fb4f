/*
 * Container tag named "dd" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class DdOpenTag extends ContainerTag {
    public DdOpenTag(String tagAttrs) {
        super("dd", tagAttrs);
    }
}
