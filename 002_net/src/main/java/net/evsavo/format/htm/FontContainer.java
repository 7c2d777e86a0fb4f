/*
 * Makes a ContainerTag whose tag name is fixed to "font", adding no behaviour of its own.
 */
package net.evsavo.format.htm;

/**
 * &lt;font&gt; tag.
 */
class FontContainer extends ContainerTag {
    public FontContainer(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("font", text);
    }
}
