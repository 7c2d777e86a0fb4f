/*
 * Container tag named "big" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class BigTag extends ContainerTag {
    public BigTag(String tagAttrs) {
        super("big", tagAttrs);
    }
}
