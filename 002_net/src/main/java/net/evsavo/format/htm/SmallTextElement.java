/*
 * Represents the small tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class SmallTextElement extends ContainerTag {
    public SmallTextElement(String text) throws HtmlParseException {
        super("small", text);
    }
}
