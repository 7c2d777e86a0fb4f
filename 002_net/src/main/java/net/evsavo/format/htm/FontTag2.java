package net.evsavo.format.htm;

/**
 * &lt;font&gt; tag.
 */
class FontTag2 extends ContainerTag {
    public FontTag2(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("font", text);
    }
}
