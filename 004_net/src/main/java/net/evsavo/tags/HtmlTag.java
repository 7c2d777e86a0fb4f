package net.evsavo.tags;

import java.util.Map;


/**
 * Defines the embedding of html text into the document.
 * <p/>
 * The tag always has the type TEMPLATE and is written out as a &lt;wr:out&gt; tag.
 */

public class HtmlTag extends BaseTag {
    /**
     * Internal use only - used to clone node.
     */
    private HtmlTag(HtmlTag node) {
        super(node);
        // Reapplies type TEMPLATE on every copy, so a copy has it even if the source's type was
        // changed.
        attributes.put("type", "TEMPLATE");
    }

    public HtmlTag(Map attribs, boolean singleTag, boolean open) throws TagException {
        super(attribs, 7, 0);

        if (!singleTag && !open)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);
        // Overrides any type given in the tag.
        attributes.put("type", "TEMPLATE");
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "html";
    }

    public String toText() throws TagException {
        // Written out as "<wr:out" with type 12, while the node reports "html" as its tag name and
        // 7 as its xmlType.
        return toTagText("<wr:out", 12, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<html>");
    }

    /**
     * Make a copy of this node.
     */
    public HtmlTag duplicate(int newXmlType, int newLevel) {
        return new HtmlTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 7;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:html />";
    }
}
