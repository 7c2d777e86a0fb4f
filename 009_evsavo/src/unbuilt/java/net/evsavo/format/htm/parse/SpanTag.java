package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;span&gt; tag.
 */
class SpanTag extends ElementTag {
    /**
     * Constructs a default, empty span tag.
     */
    public SpanTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("span");
    }

}
