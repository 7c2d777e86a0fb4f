/*
 * Closes a switch block at a given nesting level. It is created from parsed attributes or from a
 * prior closing tag plus a level. It prints as "</wr:switch" through toTagText, its xml type is
 * 22, and getMode returns -1.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrace;

/**
 * Ends a switch structure.
 */
public class EndSwitchTag extends BaseTag{
    /**
     * Level 0 goes to the base constructor, and the switch's level is stored after it. A select is
     * refused with code 12 only when closedOnSelect is false.
     */
    public EndSwitchTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 22, 0);
        this.level = level;

        if (hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    public EndSwitchTag(EndIfTag rep, int level) {
        super(rep);

        DebugTrace.trace();
        this.level = level;
    }

    EndSwitchTag(EndSwitchTag org) {
        super(org);
    }

    @Override
    public EndSwitchTag duplicate(int newXmlType, int newLevel) {
        return new EndSwitchTag(this);
    }

    @Override
    public String tagNodeName() {
        return "end-switch";
    }

    public int getMode() {
        return -1;
    }

    @Override
    public String toText() throws TagException {
        return toTagText("</wr:switch", 1, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, ":switch]");
    }

    @Override
    public int getXmlType() {
        return 22;
    }

    @Override
    public String toString() {
        return "</wr:switch[" + level + "]>";
    }
}
