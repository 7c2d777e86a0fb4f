/*
 * Opening dt tag; it holds the term's content as children.
 */
package net.evsavo.format.htm.parse;

class DefinitionTermTag extends ContainerTag {
    public DefinitionTermTag(String tagAttrs) {
        super("dt", tagAttrs);
    }
}
