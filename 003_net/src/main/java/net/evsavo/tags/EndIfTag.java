/*
 * Closes an if block. The parser constructor takes the attributes and the block's level, the rep
 * constructor builds a closing tag from another EndIfTag at a given level, and duplicate copies
 * the tag. toText writes the closing "</wr:if" form, and getMode returns -1.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrace;

/**
 * Ends an if/else structure.
 */
public class EndIfTag extends BaseTag{
    /**
     * The base constructor receives level 0, and the real level is written afterwards. Only a
     * select without closedOnSelect is rejected, with code 12.
     */
    public EndIfTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 3, 0);
        this.level = level;

        if (hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    public EndIfTag(EndIfTag rep, int level) {
        super(rep);

        DebugTrace.trace();
        this.level = level;
    }

    EndIfTag(EndIfTag org) {
        super(org);
    }

    @Override
    public EndIfTag duplicate(int newXmlType, int newLevel) {
        return new EndIfTag(this);
    }

    @Override
    public String tagNodeName() {
        return "end-if";
    }

    public int getMode() {
        return -1;
    }

    @Override
    public String toText() throws TagException {
        return toTagText("</wr:if", 1, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, ":if]");
    }

    @Override
    public int getXmlType() {
        return 3;
    }

    @Override
    public String toString() {
        return "</wr:if[" + level + "]>";
    }


}
