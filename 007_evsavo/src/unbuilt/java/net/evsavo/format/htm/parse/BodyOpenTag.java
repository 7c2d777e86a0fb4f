/*
 * Container tag for "body". Its addChild only delegates to ContainerTag, so each child still gets
 * this tag as its parent.
 */
package net.evsavo.format.htm.parse;

class BodyOpenTag extends ContainerTag {
    public BodyOpenTag(String tagAttrs) {
        super("body", tagAttrs);
    }

    @Override
    public void addChild(HtmlElement newChildElement) {
        super.addChild(newChildElement);
    }
}
