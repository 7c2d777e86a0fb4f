/*
 * Represents body as a ContainerTag; addChild only forwards to the inherited implementation.
 */
package net.evsavo.format.htm;

class BodyTextElement extends ContainerTag {
    public BodyTextElement(String text) throws HtmlParseException {
        super("body", text);
    }

    public void addChild(ElementHolder child) {
        super.addChild(child);
    }


}
