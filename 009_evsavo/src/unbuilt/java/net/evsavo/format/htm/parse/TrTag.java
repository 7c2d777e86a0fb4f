package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;tr&gt; tag.
 */
class TrTag extends ElementTag {
    /**
     * Constructs a default, empty TR tag.
     */
    public TrTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("tr");
    }
}
