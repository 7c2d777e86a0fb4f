/*
 * End-of-forEach tag with type 2: the props constructor refuses any inline value and stores the
 * caller's level after super has run with level 0, and a copy constructor can re-level an existing
 * end tag.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.TraceException;

/**
 * Handles the end node for a forEach node.
 */
public class EndForEachTag extends BaseTag {
    public EndForEachTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 2, 0);
        if (inlineValue)
            throw new TagException(12, toText());
        this.level = level;
    }

    /**
     * Copy of an existing end tag placed at a different nesting level; the copied level is
     * overwritten.
     */
    public EndForEachTag(final EndForEachTag tag, int level) {
        super(tag);
        TraceException.trace();
        this.level = level;
    }

    EndForEachTag(final BaseTag tag) {
        super(tag);
    }

    public String tagNodeName() {
        return "end-forEach";
    }

    public int getMode() {
        return -1;
    }

    public String toText() throws TagException {
        return toTagText("</wr:forEach", 1, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, ":forEach]");
    }

    public Element dup(boolean deep) {
        return new EndForEachTag(this);
    }

    public int getXmlType() {
        return 2;
    }

    public String toString() {
        // Prints the level, e.g. level 1 gives "</wr:forEach[1]>".
        return "</wr:forEach[" + level + "]>";
    }

    public static final String PROP_DELETE_ROW = "deleteRow";
}
