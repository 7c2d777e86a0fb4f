package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;td&gt; tag.
 */
class TdTag extends ElementTag {
    /**
     * Constructs a default, empty TD tag.
     */
    public TdTag() {
        super("td");
    }

    /**
     * Used by subclasses, relying on this to do the parsing work
     *
     * @param tagName Tag name to use in construction, allowing the class to masquerade as a TH tag or TD tag
     */
    public TdTag(String tagName) {
        // Lets ThTag reuse TdTag's handling while keeping its own name "th".
        super(tagName);
    }
}
