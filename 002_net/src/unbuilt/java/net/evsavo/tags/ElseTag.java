/*
 * Else tag with type 1; it keeps the level given to its constructor, refuses a tag that is neither
 * interruptable nor conditional, and reports a fixed mode of -1.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * An else tag.
 */
public class ElseTag extends BaseTag {
    public ElseTag(final Map props, boolean interruptable, int level, boolean conditional) throws TagException {
        super(props, 1, 0);
        if (!interruptable && !conditional)
            throw new TagException(12, toText());
        // Set after super, which received 0, so the check above runs at level 0 and the field then
        // holds the caller's level.
        this.level = level;
    }

    ElseTag(final BaseTag tag) {
        super(tag);
    }

    public int getMode() {
        return -1;
    }

    public String tagNodeName() {
        return "else";
    }

    public String toText() throws TagException {
        return toTagText("<wr:else", 1, true);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, "[else]");
    }

    public Element dup(boolean deep) {
        return new ElseTag(this);
    }

    public int getXmlType() {
        return 1;
    }

    public String toString() {
        return "<wr:else " + level + "/>";
    }
}
