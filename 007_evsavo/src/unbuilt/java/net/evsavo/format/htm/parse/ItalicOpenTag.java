/*
 * Container tag named "i" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class ItalicOpenTag extends ContainerTag {
    public ItalicOpenTag(String tagAttrs) {
        super("i", tagAttrs);
    }
}
