/*
 * Makes a ContainerTag whose tag name is fixed to "cite", adding no behaviour of its own.
 */
package net.evsavo.format.htm;

/**
 * &lt;cite&gt; tag.
 */
class CiteContainer extends ContainerTag {
    public CiteContainer(String text) throws HtmlParseException {
        // Passes the tag name and the raw text on to ContainerTag.
        super("cite", text);
    }
}
