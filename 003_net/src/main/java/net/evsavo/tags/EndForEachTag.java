package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrace;

/**
 * Ends a query loop.
 */
public class EndForEachTag extends BaseTag {
    public final static String PROP_DELETE_ROW = "deleteRow";

    public EndForEachTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        // Super receives level 0, and the caller's level is assigned on the next line.
        super(att, 2, 0);
        this.level = level;

        // An end tag may never carry a select, whatever closedOnSelect is.
        if (hasSelect)
            throw new TagException(12, this);
    }

    /**
     * Copies rep but gives the copy the supplied level.
     */
    public EndForEachTag(EndForEachTag rep, int level) {
        super(rep);

        DebugTrace.trace();
        this.level = level;
    }

    EndForEachTag(EndForEachTag org) {
        super(org);
    }

    @Override
    public EndForEachTag duplicate(int newXmlType, int newLevel) {
        return new EndForEachTag(this);
    }

    @Override
    public String tagNodeName() {
        return "end-forEach";
    }

    public int getMode() {
        return -1;
    }

    @Override
    public String toText() throws TagException {
        return toTagText("</wr:forEach", 1, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        // The closing half of the "[forEach:" text shown by ForEachTag.
        return toDisplay(idx, ":forEach]");
    }

    @Override
    public int getXmlType() {
        return 2;
    }

    @Override
    public String toString() {
        return "</wr:forEach[" + level + "]>";
    }

    /**
     * An empty deleteRow value counts as true, as do "true", "1", "on" and "yes" (case-sensitive).
     *
     * @return whether to delete rows.
     */
    public boolean isDeleteRow() {
        String deleteRow = getAttribute(PROP_DELETE_ROW);
        return deleteRow.equals("") || deleteRow.equals("true") || deleteRow.equals("1") || deleteRow.equals("on") || deleteRow.equals("yes");
    }

}
