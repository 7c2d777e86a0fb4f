package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:if&gt; tag. It is ended by a {@link EndIfTag}.
 */
public class IfTag extends BaseTag{
    public final static String PROP_NOT_EMPTY = "notEmpty";

    IfTag(IfTag org) {
        super(org);
    }

    public IfTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        // The value passed to super matches getXmlType, and the caller's level is kept.
        super(att, 8, level);

        // A select is allowed only if it was closed on the select.
        if (hasSelect && !closedOnSelect)
            throw new TagException(11, this);
    }

    @Override
    public IfTag duplicate(int newXmlType, int newLevel) {
        // Both arguments are ignored; the copy keeps this tag's type and level.
        return new IfTag(this);
    }

    @Override
    public String tagNodeName() {
        return "if";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:if", 8, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[if:");
    }

    @Override
    public int getXmlType() {
        return 8;
    }

    @Override
    public String toString() {
        return "<wr:if[" + level + "]>";
    }

}
