/*
 * Represents the h5 tag as a ContainerTag, passing its tag text along.
 */
package net.evsavo.format.htm;

class H5TextElement extends ContainerTag {
    public H5TextElement(String text) throws HtmlParseException {
        super("h5", text);
    }
}
