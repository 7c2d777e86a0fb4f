package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;sub&gt; open/close tag pair.
 */
class SubElement extends ContainerElement {

    public SubElement(String value) {
        // The tag name "sub" is fixed; only the content varies.
        super("sub", value);
    }
}
