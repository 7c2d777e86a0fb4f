/*
 * Container tag named "code" that passes its attribute text to ContainerTag.
 */
package net.evsavo.format.htm.parse;

class CodeOpenTag extends ContainerTag {
    public CodeOpenTag(String tagAttrs) {
        super("code", tagAttrs);
    }
}
