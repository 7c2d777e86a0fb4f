/*
 * Models one case branch as a BaseTag of xml type 23 that carries its nesting level. It is built
 * from parsed attributes, written back as "<wr:case" by toText, and shown through the inherited
 * toDisplay with the prefix "[case:".
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:case&gt; tag.
 */
public class CaseTag extends BaseTag{
    public final static String PROP_NOT_EMPTY = "notEmpty";
    public final static String PROP_DEFAULT_CASE = "defaultCase";

    CaseTag(CaseTag org) {
        super(org);
    }

    /**
     * Unlike the end tags, the level goes straight to the base constructor. A case needs either a
     * select or closedOnSelect; with both false it fails with code 12.
     */
    public CaseTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 23, level);
        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    @Override
    public CaseTag duplicate(int newXmlType, int newLevel) {
        return new CaseTag(this);
    }

    @Override
    public String tagNodeName() {
        return "case";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:case", 23, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[case:");
    }

    @Override
    public int getXmlType() {
        return 23;
    }

    @Override
    public String toString() {
        return "<wr:case[" + level + "] select=" + getNode() + ">";
    }

}
