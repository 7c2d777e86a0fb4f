package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;strike&gt; element.
 */
class StrikeElement extends ContainerElement {

    public StrikeElement(String value) {
        // The tag name "strike" is fixed; only the content varies.
        super("strike", value);
    }


}
