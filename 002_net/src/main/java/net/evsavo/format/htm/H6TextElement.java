/*
 * Represents the h6 tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class H6TextElement extends ContainerTag {
    public H6TextElement(String text) throws HtmlParseException {
        super("h6", text);
    }
}
