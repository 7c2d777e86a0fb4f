package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;sub&gt; tag.
 */
class SubTag extends ElementTag {

    /**
     * Constructs a default, empty Sub tag.
     */
    public SubTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("sub");
    }
}
