/*
 * Makes a ContainerTag whose tag name is fixed to "sub", adding no behaviour of its own.
 */
package net.evsavo.format.htm;

/**
 * &lt;sub&gt; tag.
 */
class SubContainer extends ContainerTag {
    public SubContainer(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("sub", text);
    }
}
