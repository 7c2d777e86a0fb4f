package net.evsavo.format.htm;

/**
 * &lt;cite&gt; tag.
 */
class CiteTag2 extends ContainerTag {
    public CiteTag2(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("cite", text);
    }
}
