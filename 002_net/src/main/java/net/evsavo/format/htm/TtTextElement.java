/*
 * Represents the tt tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class TtTextElement extends ContainerTag {
    public TtTextElement(String text) throws HtmlParseException {
        super("tt", text);
    }
}
