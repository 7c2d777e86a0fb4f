/*
 * Base class for element tags that are built from a name alone, with no attribute text. setOpenTag
 * links the element to the ContainerTag that opened it; the link is null until it is set.
 */
package net.evsavo.format.htm.parse;

abstract class HtmlElementTag extends HtmlTag2 {
    private ContainerTag openTag;

    protected HtmlElementTag(String tagName) {
        super(tagName, null);
    }

    public void setOpenTag(ContainerTag openTag) {
        this.openTag = openTag;
    }

    public ContainerTag getOpenTag() {
        return openTag;
    }
}
