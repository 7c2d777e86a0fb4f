/*
 * Represents the u tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class UnderlineElement extends ContainerTag {
    public UnderlineElement(String text) throws HtmlParseException {
        super("u", text);
    }
}
