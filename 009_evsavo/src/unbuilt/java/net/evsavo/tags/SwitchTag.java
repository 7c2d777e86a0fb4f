package net.evsavo.tags;

import java.util.Map;

/**
 * Tag for wr:switch. Unlike the out, query and set tags, it carries a nesting level, and toString
 * shows it.
 */
public class SwitchTag extends BaseTag {
        public static final String PROP_NOT_EMPTY = "notEmpty";

    SwitchTag(SwitchTag other) {
        super(other);
    }

    /**
     * Create a SwitchTag per the XML attribute list.
     *
     * @param map         A list of attributes and values for this tag.
     * @param includeWs   if true, this tag is preceeded by a ws tag.
     * @param level The level this tag is at.
     * @param includeWsks if true, this tag is followed by a wsks.
     * @throws TagException if includeWs is set without includeWsks.
     */
    public SwitchTag(Map map, boolean includeWs, int level, boolean includeWsks) throws TagException {
        // The 21 here must stay equal to getXmlType() and toText(). The level is passed through
        // rather than fixed at 0.
        super(map, 21, level);
        // This rule differs from the other tags: only includeWs without includeWsks is rejected,
        // and neither flag set is allowed.
        if (includeWs && !includeWsks)
             throw new TagException(11, this);
   }

    @Override
    public SwitchTag duplicate(int destIndex, int srcIndex) {
                return new SwitchTag(this);
        }

    /**
     * Name of node (tag) from open to '>' or ws
     */
    @Override
    public String tagNodeName() {
        return "Switch";
    }

    /**
     * Return the Evsavo tag (if approprate) for this node/tag.
     *
     * @return The Evsavo tag (if approprate) for this node.
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        // Passes false where the out, query and set tags pass true.
        return toTagText("<wr:switch", 21, false);
    }

    @Override
    public String toDisplay(int indent) {
        return super.toDisplay(indent, "[switch:");
    }

    @Override
    public int getXmlType() {
        return 21;
    }

    @Override
    public String toString() {
        return "<wr:switch[" + level + "] nickname=" + getAttribute("nickname") + ">";
    }
}
