package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;sup&gt; tag.
 */
class SupElement extends ContainerElement {

    public SupElement(String value) {
        // The tag name "sup" is fixed; only the content varies.
        super("sup", value);
    }
}
