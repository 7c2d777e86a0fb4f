/*
 * Container tag named "b" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class BoldOpenTag extends ContainerTag {
    public BoldOpenTag(String tagAttrs) {
        super("b", tagAttrs);
    }
}
