/*
 * End-of-link tag with type 4: any inline value is refused, the level passed in replaces the 0
 * given to super, and a second constructor copies an existing end-link tag under a new level.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * Handles the end node for a link node.
 */
public class EndLinkTag extends BaseTag {
    public EndLinkTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 4, 0);
        if (inlineValue)
            throw new TagException(12, toText());
        this.level = level;
    }

    public EndLinkTag(final EndLinkTag tag, int level) {
        super(tag);
        TraceException.trace();
        this.level = level;
    }

    EndLinkTag(final BaseTag tag) {
        super(tag);
    }

    public String tagNodeName() {
        return "end-link";
    }

    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:link", 1, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, ":link]");
    }

    /**
     * Ignores deep and always builds a new copy through the constructor that takes a BaseTag.
     */
    public Element dup(boolean deep) {
        return new EndLinkTag(this);
    }

    public int getXmlType() {
        return 4;
    }

    public String toString() {
        // The level is printed after a space rather than in brackets, e.g. "</wr:link 2>".
        return "</wr:link " + level + ">";
    }
}
