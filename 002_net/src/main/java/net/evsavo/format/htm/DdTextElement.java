/*
 * Represents the dd tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class DdTextElement extends ContainerTag {
    public DdTextElement(String text) throws HtmlParseException {
        super("dd", text);
    }
}
