/*
 * Represents the b tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class BoldElement extends ContainerTag {
    public BoldElement(String text) throws HtmlParseException {
        super("b", text);
    }
}
