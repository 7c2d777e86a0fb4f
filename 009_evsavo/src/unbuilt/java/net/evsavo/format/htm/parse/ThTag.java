package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;th&gt; tag.
 */
class ThTag extends TdTag {
    /**
     * Constructs a default, empty th tag.
     */
    public ThTag() {
        // Passes "th" through TdTag's name constructor, so a th is built like a td.
        super("th");
    }



}
