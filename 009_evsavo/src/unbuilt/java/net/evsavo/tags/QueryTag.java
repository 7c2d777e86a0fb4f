package net.evsavo.tags;

import java.util.Map;

/**
 * Tag for wr:query. It only validates its whitespace flags and renders itself; it has no
 * formatting of its own.
 */
public class QueryTag extends BaseTag {

    /**
     * Create a QueryTag per the XML attribute list.
     *
     * @param map         A list of attributes and values for this tag.
     * @param includeWs   if true, this tag is preceeded by a ws tag.
     * @param includeWsks if true, this tag is followed by a wsks.
     * @throws TagException if neither includeWs nor includeWsks is set.
     */
    public QueryTag(Map map, boolean includeWs, boolean includeWsks) throws TagException {
        // The 11 here must stay equal to getXmlType() and to the type passed in toText(). The
        // level is always 0.
        super(map, 11, 0);
        // At least one of includeWs or includeWsks must be true.
        if (!includeWs && !includeWsks)
            throw new TagException(12, this);
    }

    /**
     * Copy constructor used by duplicate. The indices passed to duplicate are ignored.
     */
    QueryTag(QueryTag other) {
        super(other);
    }

    @Override
    public QueryTag duplicate(int destIndex, int srcIndex) {
        return new QueryTag(this);
    }

    /**
     * Name of node (tag) from open to '>' or ws
     */
    @Override
    public String tagNodeName() {
        return "Query";
    }

    /**
     * Return the Evsavo tag (if approprate) for this node/tag.
     *
     * @return The Evsavo tag (if approprate) for this node.
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:query", 11, true);
    }

    @Override
    public String toDisplay(int indent) {
        return super.toDisplay(indent, "[query]");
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
