package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:else&gt; tag.
 */
public class ElseTag extends BaseTag{

    public ElseTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        // Super receives level 0, and the caller's level is assigned on the next line.
        super(att, 1, 0);
        this.level = level;

        // An else needs a select unless it was closed on the select.
        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    ElseTag(ElseTag org) {
        super(org);
    }

    @Override
    public ElseTag duplicate(int newXmlType, int newLevel) {
        // Both arguments are ignored; the copy keeps this tag's type and level.
        return new ElseTag(this);
    }

    /**
     * The mode of this tag.
     *
     * @return Always -1.
     */
    public int getMode() {
        // Returns the same -1 as the end tags do.
        return -1;
    }

    @Override
    public String tagNodeName() {
        return "else";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:else", 1, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[else]");
    }

    @Override
    public int getXmlType() {
        return 1;
    }

    @Override
    public String toString() {
        return "<wr:else " + level + "/>";
    }

}
