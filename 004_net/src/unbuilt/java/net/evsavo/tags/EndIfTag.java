package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.DebugTrap;

/**
 * The base "end-if" tag.
 * <p/>
 * <p/>Syntax is:<br>&lt;/wr:if&gt;<br>
 * <p/>
 * &lt;/wr:if&gt; -- end an if block.
 *
 *
 * @see IfTag
 */

public class EndIfTag extends BaseTag {
    /**
     * Parsed constructor - should be used for any parsed tag.
     */
    public EndIfTag(Map attribs, boolean singleTag, int level, boolean openTag) throws TagException {
        super(attribs, 3, 0);

        // Unlike the other end tags, a self-closing end-if is accepted when openTag is set. Only a
        // self-closing tag without it raises error 12.
        if (singleTag && !openTag)
            throw new TagException(12);
        this.level = level;
    }

    /**
     * Converted constructor - should be used for converting this tag to some other tag.
     */
    public EndIfTag(EndIfTag originTag, int newType) {
        // Keeps the attributes of originTag and stores newType in level.
        super(originTag);
        DebugTrap.check();
        level = newType;
    }

    /**
     * Internal use only - used to clone node.
     */
    private EndIfTag(BaseTag node) {
        super(node);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "end-if";
    }

    /**
     * Returns -1, as the other end tags do.
     */
    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:if", 1, false);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, ":if>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new EndIfTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 3;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "</wr:if[" + level + "]>";
    }
}
