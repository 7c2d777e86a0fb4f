/*
 * Represents a closed query tag at level 0 with xml type 11. toText writes it back as "<wr:query",
 * and it is shown as "[query]" via the inherited toDisplay.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:query&gt; tag.
 */
public class QueryTag extends BaseTag{
    /**
     * The tag must have a select or be closed on select; with both false it fails with code 12.
     */
    public QueryTag(Map att, boolean hasSelect, boolean closedOnSelect) throws TagException {
        super(att, 11, 0);

        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    QueryTag(QueryTag org) {
        super(org);
    }

    @Override
    public QueryTag duplicate(int newXmlType, int newLevel) {
        return new QueryTag(this);
    }

    @Override
    public String tagNodeName() {
        return "query";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:query", 11, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[query]");
    }

    @Override
    public int getXmlType() {
        return 11;
    }

    @Override
    public String toString() {
        return "<wr:query ... />";
    }

}
