package net.evsavo.format.htm.parse;

/**
 * Represents a &lt;table&gt; tag.
 */
class TableTag extends ElementTag {

    /**
     * Constructs a default, empty Table tag.
     */
    public TableTag() {
        // The tag name is given in lowercase, as for the other tag classes here.
        super("table");
    }
}
