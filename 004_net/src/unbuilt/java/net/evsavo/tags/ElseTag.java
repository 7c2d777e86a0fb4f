package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * The base "else" tag.
 * <p/>
 * &lt;wr:else /&gt; -- specifies placeholder for the alternate content inside an if repeater.
 */

public class ElseTag extends BaseTag {
    /**
     * Valid when self-closing or embedded, otherwise error 12. super gets level 0, so level is set
     * afterwards.
     */
    public ElseTag(Map attribs, boolean singleTag, int level, boolean isEmbedded) throws TagException {
        super(attribs, 1, 0);

        if (!singleTag && !isEmbedded)
            throw new TagException(12);
        this.level = level;
    }

    /**
     * Internal use only - used to clone node.
     */
    private ElseTag(BaseTag node) {
        super(node);
    }


    /**
     * Returns -1, as the end tags do.
     */
    public int getMode() {
        return -1;
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "else";
    }

    public String toText() throws TagException {
        return toTagText("<wr:else", 1, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<else>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new ElseTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 1;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:else " + level + "/>";
    }
}
