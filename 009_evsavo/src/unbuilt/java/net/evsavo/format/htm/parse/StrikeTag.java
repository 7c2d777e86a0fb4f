package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;strike&gt; tag.
 */
class StrikeTag extends ElementTag {

    /**
     * Constructs a default, empty strike tag.
     */
    public StrikeTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("strike");
    }
}
