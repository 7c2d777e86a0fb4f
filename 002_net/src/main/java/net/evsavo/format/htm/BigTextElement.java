/*
 * Represents the big tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class BigTextElement extends ContainerTag {
    public BigTextElement(String text) throws HtmlParseException {
        super("big", text);
    }
}
