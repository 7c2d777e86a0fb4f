package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.DebugTrap;

/**
 * The base "end-forEach" tag.
 * <p/>
 * <p/>Syntax is:<br>&lt;/wr:forEach&gt;<br>
 * <p/>
 * &lt;/wr:forEach&gt; -- end a for loop.
 *
 *
 * @see ForEachTag
 */

public class EndForEachTag extends BaseTag {
    /**
     * Parsed constructor - should be used for any parsed tag.
     */
    public EndForEachTag(Map attribs, boolean singleTag, int level, boolean openTag) throws TagException {
        // Every self-closing form is rejected with error 12, and openTag is not consulted. level
        // is set after super, which gets 0.
        super(attribs, 2, 0);

        if (singleTag)
            throw new TagException(12);
        this.level = level;
    }

    /**
     * Converted constructor - should be used for converting this tag to some other tag.
     */
    public EndForEachTag(EndForEachTag originTag, int newType) {
        // Keeps the attributes of originTag and stores newType in level.
        super(originTag);
        DebugTrap.check();
        level = newType;
    }

    /**
     * Internal use only - used to clone node.
     */
    private EndForEachTag(BaseTag node) {
        super(node);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "end-forEach";
    }

    /**
     * Returns -1, as the other end tags and ElseTag do.
     */
    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:forEach", 1, false);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        // The ":forEach>" label pairs with ForEachTag's "<forEach:" in debug output.
        return toDisplay(indent, ":forEach>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new EndForEachTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 2;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "</wr:forEach[" + level + "]>";
    }
}
