/*
 * Closing counterpart of a link. It is built either from parsed attributes with the enclosing
 * level, or from another EndLinkTag placed at a new level. It serialises as "</wr:link" and
 * reports xml type 4 and mode -1.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugTrace;

/**
 * Ends a link - used with the &lt;wr:link&gt; tag.
 */
public class EndLinkTag extends BaseTag{
    /**
     * Any select is rejected with code 12, whatever closedOnSelect says, because the check reads
     * only hasSelect.
     */
    public EndLinkTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 4, 0);
        this.level = level;

        if (hasSelect)
            throw new TagException(12, this);
    }

    /**
     * The level set here replaces whatever the base constructor took from rep, so one closing tag
     * can be reused at another depth.
     */
    public EndLinkTag(EndLinkTag rep, int level) {
        super(rep);

        DebugTrace.trace();
        this.level = level;
    }

    EndLinkTag(EndLinkTag org) {
        super(org);
    }

    @Override
    public EndLinkTag duplicate(int newXmlType, int newLevel) {
        return new EndLinkTag(this);
    }

    @Override
    public String tagNodeName() {
        return "end-link";
    }

    public int getMode() {
        return -1;
    }

    @Override
    public String toText() throws TagException {
        return toTagText("</wr:link", 1, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, ":link]");
    }

    @Override
    public int getXmlType() {
        return 4;
    }

    @Override
    public String toString() {
        return "</wr:link " + level + ">";
    }
}
