package net.evsavo.format.htm.parse;

/**
 * An open-close pair of &lt;span&gt; tags.
 */
class SpanElement extends ContainerElement {
    /**
     * Constructs a span element.
     *  @param value Content of the span element
     */
    public SpanElement(String value) {
        // The tag name "span" is fixed; only the content varies.
        super("span", value);
    }
}
