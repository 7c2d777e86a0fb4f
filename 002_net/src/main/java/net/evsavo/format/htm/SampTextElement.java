/*
 * Represents the samp tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class SampTextElement extends ContainerTag {
    public SampTextElement(String text) throws HtmlParseException {
        super("samp", text);
    }
}
