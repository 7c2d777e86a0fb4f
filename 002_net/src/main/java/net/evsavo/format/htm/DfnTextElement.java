/*
 * Represents the dfn tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class DfnTextElement extends ContainerTag {
    public DfnTextElement(String text) throws HtmlParseException {
        super("dfn", text);
    }
}
