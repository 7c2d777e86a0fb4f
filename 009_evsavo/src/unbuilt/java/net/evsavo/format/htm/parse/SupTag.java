package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;sup&gt; tag.
 */
class SupTag extends ElementTag {

    /**
     * Constructs a default, empty Sup tag.
     */
    public SupTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("sup");
    }
}
