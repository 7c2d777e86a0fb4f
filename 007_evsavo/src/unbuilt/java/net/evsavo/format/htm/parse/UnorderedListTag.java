/*
 * Container tag named ul that ignores text children.
 */
package net.evsavo.format.htm.parse;

class UnorderedListTag extends ContainerTag {

    public UnorderedListTag(String tagAttrs) {
        super(HtmlTagNames.TAG_UL, tagAttrs);
    }

    @Override
    public void addChild(HtmlElement newChildElement) {
        // Text between list items is dropped; other children are added normally.
        if (newChildElement instanceof TextNode) return;
        super.addChild(newChildElement);
    }
}
