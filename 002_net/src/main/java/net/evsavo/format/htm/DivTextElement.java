/*
 * Represents the div tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class DivTextElement extends ContainerTag {
    public DivTextElement(String text) throws HtmlParseException {
        super("div", text);
    }
}
