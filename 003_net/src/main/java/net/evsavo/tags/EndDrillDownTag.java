package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrace;

/**
 * Ends a drill down. This is a corresponding end tag to a &lt;wr:drillDown&gt; tag.
 */
public class EndDrillDownTag extends BaseTag{
    public EndDrillDownTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        // Super receives level 0, and the caller's level is assigned on the next line.
        super(att, 25, 0);
        this.level = level;

        // An end tag may never carry a select, whatever closedOnSelect is.
        if (hasSelect)
            throw new TagException(12, this);
    }

    /**
     * Copies rep but gives the copy the supplied level.
     */
    public EndDrillDownTag(EndDrillDownTag rep, int level) {
        super(rep);

        DebugTrace.trace();
        this.level = level;
    }

    EndDrillDownTag(EndDrillDownTag org) {
        super(org);
    }

    @Override
    public EndDrillDownTag duplicate(int newXmlType, int newLevel) {
        return new EndDrillDownTag(this);
    }

    @Override
    public String tagNodeName() {
        return "end-drillDown";
    }

    public int getMode() {
        return -1;
    }

    @Override
    public String toText() throws TagException {
        return toTagText("</wr:drillDown", 1, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        // The closing half of the "[drillDown" text shown by DrillDownTag.
        return toDisplay(idx, ":drillDown]");
    }

    @Override
    public int getXmlType() {
        return 25;
    }

    @Override
    public String toString() {
        return "</wr:drillDown>";
    }

}
