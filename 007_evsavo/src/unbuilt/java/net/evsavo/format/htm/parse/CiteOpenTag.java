/*
 * Container tag named "cite" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class CiteOpenTag extends ContainerTag {
    public CiteOpenTag(String tagAttrs) {
        super("cite", tagAttrs);
    }
}
