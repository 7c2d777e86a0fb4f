package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.DebugTrap;

/**
 * The base "/link" tag.
 * <p/>
 * <p/>Syntax is:<br>&lt;/wr:link&gt;<br>
 * <p/>
 * &lt;/wr:link&gt; -- End a hyperlink.
 *
 */

public class EndLinkTag extends BaseTag {
    /**
     * Parsed constructor - should be used for any parsed tag.
     */
    public EndLinkTag(Map attribs, boolean singleTag, int level, boolean openTag) throws TagException {
        // Every self-closing form is rejected with error 12, and openTag is ignored. level is set
        // after super, which gets 0.
        super(attribs, 4, 0);

        if (singleTag)
            throw new TagException(12);
        this.level = level;
    }

    /**
     * Converted constructor - should be used for converting this tag to some other tag.
     */
    public EndLinkTag(EndLinkTag originTag, int newType) {
        // Keeps the attributes of originTag and stores newType in level.
        super(originTag);
        DebugTrap.check();
        level = newType;
    }

    /**
     * Internal use only - used to clone node.
     */
    private EndLinkTag(BaseTag node) {
        super(node);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "end-link";
    }

    /**
     * Returns -1, as the other end tags do.
     */
    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:link", 1, false);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, ":link>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new EndLinkTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 4;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "</wr:link " + level + ">";
    }
}
