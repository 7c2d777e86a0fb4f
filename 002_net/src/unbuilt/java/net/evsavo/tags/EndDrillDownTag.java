/*
 * End-of-drillDown tag with type 25: the props constructor refuses any inline value and records
 * the caller's level, and a second constructor copies an existing end tag under a new level.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * Handles the end node for a drillDown node.
 */
public class EndDrillDownTag extends BaseTag {
    public EndDrillDownTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 25, 0);
        // Any inline value is refused, whatever linkedValue is.
        if (inlineValue)
            throw new TagException(12, toText());
        this.level = level;
    }

    /**
     * Copies every field through BaseTag, then overrides the level.
     */
    public EndDrillDownTag(final EndDrillDownTag tag, int level) {
        super(tag);
        TraceException.trace();
        this.level = level;
    }

    EndDrillDownTag(final BaseTag tag) {
        super(tag);
    }

    public String tagNodeName() {
        return "end-drillDown";
    }

    /**
     * A fixed -1, the same mode the other end tags and the else tag return.
     */
    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:drillDown", 1, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, ":drillDown]");
    }

    public Element dup(boolean deep) {
        return new EndDrillDownTag(this);
    }

    public int getXmlType() {
        return 25;
    }

    public String toString() {
        return "</wr:drillDown>";
    }
}
