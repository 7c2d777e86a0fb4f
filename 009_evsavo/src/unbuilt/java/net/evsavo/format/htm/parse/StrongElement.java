package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;strong&gt; tag.
 */
class StrongElement extends ContainerElement {

    public StrongElement(String value) {
        // The tag name "strong" is fixed; only the content varies.
        super("strong", value);
    }


}
