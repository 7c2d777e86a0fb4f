/*
 * Container tag named "li" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class ListItemOpenTag extends ContainerTag {
    public ListItemOpenTag(String tagAttrs) {
        super("li", tagAttrs);
    }
}
