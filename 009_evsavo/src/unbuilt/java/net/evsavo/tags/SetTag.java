package net.evsavo.tags;

import java.util.Map;

/**
 * Tag for wr:set. Apart from its type number and names, it is built and rendered the same way as
 * QueryTag.
 */
public class SetTag extends BaseTag {

    /**
     * Create a SetTag per the XML attribute list.
     *
     * @param map         A list of attributes and values for this tag.
     * @param includeWs   if true, this tag is preceeded by a ws tag.
     * @param includeWsks if true, this tag is followed by a wsks.
     * @throws TagException if neither includeWs nor includeWsks is set.
     */
    public SetTag(Map map, boolean includeWs, boolean includeWsks) throws TagException {
        // The 14 here must stay equal to getXmlType() and to the type passed in toText(). The
        // level is always 0.
        super(map, 14, 0);
        // At least one of includeWs or includeWsks must be true.
        if (!includeWs && !includeWsks)
			throw new TagException(12, this);
   }

    /**
     * Copy constructor used by duplicate. The indices passed to duplicate are ignored.
     */
    SetTag(SetTag other) {
        super(other);
    }

    @Override
    public SetTag duplicate(int destIndex, int srcIndex) {
        return new SetTag(this);
    }

    /**
     * Name of node (tag) from open to '>' or ws
     */
    @Override
    public String tagNodeName() {
        return "Set";
    }

    /**
     * Return the Evsavo tag (if approprate) for this node/tag.
     *
     * @return The Evsavo tag (if approprate) for this node.
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:set", 14, true);
    }

    @Override
    public String toDisplay(int indent) {
        return super.toDisplay(indent, "[set]");
    }

    @Override
    public int getXmlType() {
        return 14;
    }

    @Override
    public String toString() {
        return "<wr:set ... />";
    }
}
