/*
 * Container tag named "dfn" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class DfnOpenTag extends ContainerTag {
    public DfnOpenTag(String tagAttrs) {
        super("dfn", tagAttrs);
    }
}
