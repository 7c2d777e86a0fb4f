package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;small&gt; open-close tag pair.
 */
class SmallElement extends ContainerElement {

    public SmallElement(String value) {
        // The tag name "small" is fixed; only the content varies.
        super("small", value);
    }
}
