package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;small&gt; tag.
 */
class SmallTag extends ElementTag {
    /**
     * Constructs a default, empty small tag.
     */
    public SmallTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("small");
    }
}
