package net.evsavo.format.htm.parse;

/** Represents a &lt;strong&gt; tag. */
class StrongTag extends ElementTag {

    /**
     * Constructs a default, empty Strong tag.
     */
    public StrongTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("strong");
    }
}
