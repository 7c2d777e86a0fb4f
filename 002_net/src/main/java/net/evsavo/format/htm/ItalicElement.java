/*
 * Represents the i tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class ItalicElement extends ContainerTag {
    public ItalicElement(String text) throws HtmlParseException {
        super("i", text);
    }
}
