package net.evsavo.tags;

import java.util.Map;


/**
 * The col tag style.
 * <p/>
 * Creates a multiple column layout, see {@link #getNumColumnsPerIteration()} and {@link #getNumColumnSets()}.
 */

public class ColumnTag extends BaseTag {
    /**
     * Keys hold string values. columnPatterns gives the number of column sets and columnsPerSet
     * the columns per iteration.
     */
    public static final String PROP_COLUMNS_SETS = "columnPatterns";
    public static final String PROP_COLUMNS_PER_ITER = "columnsPerSet";

    /**
     * super receives level 0, so level is assigned afterwards. The tag must be self-closing or
     * open, otherwise error 12.
     */
    public ColumnTag(Map attribs, boolean singleTag, int level, boolean open) throws TagException {
        super(attribs, 18, 0);

        if (!singleTag  && !open)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);
        this.level = level;
    }

    /**
     * Internal use only - used to clone node.
     */
    private ColumnTag(BaseTag node) {
        super(node);
    }

    /**
     * Defaults to 1 when absent. A non-numeric value throws NumberFormatException from
     * Integer.parseInt.
     */
    public int getNumColumnsPerIteration() {
        String pos = PROP_COLUMNS_PER_ITER;
        if (!attributes.containsKey(pos))
            return 1;
        return Integer.parseInt(attributes.get(pos));
    }

    /**
     * Same rules as getNumColumnsPerIteration: 1 when absent, and NumberFormatException when the
     * value is not an integer.
     */
    public int getNumColumnSets() {
        String pos = PROP_COLUMNS_SETS;
        if (!attributes.containsKey(pos))
            return 1;
        return Integer.parseInt(attributes.get(pos));
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "column";
    }

    public String toText() throws TagException {
        return toTagText("<wr:column", 18, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<col>");
    }

    /**
     * Make a copy of this node.
     */
    public ColumnTag duplicate(int newXmlType, int newLevel) {
        return new ColumnTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 18;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:col .../>";
    }
}
