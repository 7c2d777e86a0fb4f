/*
 * Represents the html root container and drops text nodes, so only non-text children reach
 * ContainerTag's addChild.
 */
package net.evsavo.format.htm;

class HtmlElement extends ContainerTag {
    public HtmlElement(String text) throws HtmlParseException {
        super("html", text);
    }

    public void addChild(ElementHolder child) {
        if (child instanceof TextNode)
            return; //text directly inside html is ignored.

        super.addChild(child);
    }
}
