/*
 * Represents the a tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class ATextElement extends ContainerTag {
    public ATextElement(String text) throws HtmlParseException {
        super("a", text);
    }
}
