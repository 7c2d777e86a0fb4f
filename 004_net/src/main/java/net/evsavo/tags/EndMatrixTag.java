package net.evsavo.tags;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugTrap;

/**
 * The base "end-matrix" tag.
 * <p/>
 * <p/>Syntax is:<br>&lt;/wr:matrix&gt;<br>
 * <p/>
 * &lt;/wr:matrix&gt; -- end a matrix.
 */

public class EndMatrixTag extends BaseTag {
    /**
     * Parsed constructor - should be used for any parsed tag.
     */
    public EndMatrixTag(Map attribs, boolean singleTag, int level, boolean openTag) throws TagException {
        // Every self-closing form is rejected with error 12, and openTag is ignored. level is set
        // after super, which gets 0.
        super(attribs, 19, 0);

        if (singleTag)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);
        this.level = level;
    }

    /**
     * Preset constructor - creates the tag with no attributes.
     */
    public EndMatrixTag(int level) throws TagException {
        // Starts with an empty attribute map and skips the singleTag check that the parsed
        // constructor makes.
        super(new HashMap(), 19, 0);

        this.level = level;
    }

    /**
     * Converted constructor - should be used for converting this tag to some other tag.
     */
    public EndMatrixTag(EndMatrixTag originTag, int newType) {
        // Keeps the attributes of originTag and stores newType in level.
        super(originTag);
        DebugTrap.check();
        level = newType;
    }

    /**
     * Internal use only - used to clone node.
     */
    private EndMatrixTag(BaseTag node) {
        super(node);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "end-matrix";
    }

    /**
     * Returns -1, as the other end tags do.
     */
    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:matrix", 1, false);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, ":matrix>");
    }

    /**
     * Make a copy of this node.
     */
    public EndMatrixTag duplicate(int newXmlType, int newLevel) {
        return new EndMatrixTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 19;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "</wr:matrix[" + level + "]>";
    }
}
