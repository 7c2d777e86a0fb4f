/*
 * Represents the dt tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class DtTextElement extends ContainerTag {
    public DtTextElement(String text) throws HtmlParseException {
        super("dt", text);
    }
}
