/*
 * End-of-if tag with type 3 that rejects only an inline value which is not linked, stores the
 * caller's level after super and reports mode -1.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * Handles the end node for an if node.
 */
public class EndIfTag extends BaseTag {
    public EndIfTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 3, 0);
        if (inlineValue && !linkedValue)
            throw new TagException(12, toText());
        this.level = level;
    }

    /**
     * Re-levels a copy of another end-if tag; every other field comes from the BaseTag copy.
     */
    public EndIfTag(final EndIfTag tag, int level) {
        super(tag);
        TraceException.trace();
        this.level = level;
    }

    /**
     * Used by dup; takes everything from the given tag.
     */
    EndIfTag(final BaseTag tag) {
        super(tag);
    }

    public String tagNodeName() {
        return "end-if";
    }

    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:if", 1, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, ":if]");
    }

    public Element dup(boolean deep) {
        return new EndIfTag(this);
    }

    public int getXmlType() {
        return 3;
    }

    public String toString() {
        return "</wr:if[" + level + "]>";
    }
}
