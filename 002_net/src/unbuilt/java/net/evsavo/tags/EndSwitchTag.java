/*
 * End-of-switch tag with type 22 that rejects only an inline value which is not linked and stores
 * the caller's level after super has run with level 0.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * Handles the end node for a switch node.
 */
public class EndSwitchTag extends BaseTag {
    public EndSwitchTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 22, 0);
        if (inlineValue && !linkedValue)
            throw new TagException(12, toText());
        this.level = level;
    }

    /**
     * Takes an end-if tag as the source, copies it through BaseTag and assigns the given level.
     */
    public EndSwitchTag(final EndIfTag tag, int level) {
        super(tag);
        TraceException.trace();
        this.level = level;
    }

    EndSwitchTag(final BaseTag tag) {
        super(tag);
    }

    public String tagNodeName() {
        return "end-switch";
    }

    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:switch", 1, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, ":switch]");
    }

    public Element dup(boolean deep) {
        return new EndSwitchTag(this);
    }

    public int getXmlType() {
        return 22;
    }

    public String toString() {
        // Level in brackets, e.g. level 3 gives "</wr:switch[3]>".
        return "</wr:switch[" + level + "]>";
    }
}
