/*
 * Represents the span tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class SpanElement extends ContainerTag {
    public SpanElement(String text) throws HtmlParseException {
        super("span", text);
    }
}
