/*
 * Opening html tag that drops text nodes added straight into it, keeping only tags and nested
 * content.
 */
package net.evsavo.format.htm.parse;

class HtmlTag extends ContainerTag {
    public HtmlTag(String tagAttrs) {
        super("html", tagAttrs);
    }

    @Override
    public void addChild(HtmlElement newChildElement) {
        // Ignore text directly inside the html tag.
        if (newChildElement instanceof TextNode)
            return;

        super.addChild(newChildElement);
    }
}
