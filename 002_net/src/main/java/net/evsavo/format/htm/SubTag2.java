package net.evsavo.format.htm;

/**
 * &lt;sub&gt; tag.
 */
class SubTag2 extends ContainerTag {
    public SubTag2(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("sub", text);
    }
}
