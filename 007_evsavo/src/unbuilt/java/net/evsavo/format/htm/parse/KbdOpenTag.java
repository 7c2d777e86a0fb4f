/*
 * Container tag named "kbd" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class KbdOpenTag extends ContainerTag {
    public KbdOpenTag(String tagAttrs) {
        super("kbd", tagAttrs);
    }
}
