/*
 * Represents the self-closing bookmark tag, which the parser builds from an attribute map. The
 * constructor hands the map to BaseTag with xml type 26, the same value getXmlType returns, and
 * toText writes the tag back out through toTagText.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:bookmark&gt; tag.
 */
public class BookmarkTag extends BaseTag {

    /**
     * The level is fixed at 0. When hasSelect and closedOnSelect are both false, the tag fails
     * with code 12.
     */
    public BookmarkTag(Map att, boolean hasSelect, boolean closedOnSelect) throws TagException {
        super(att, 26, 0);
        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    BookmarkTag(BookmarkTag org) {
        super(org);
    }

    @Override
    public BookmarkTag duplicate(int newXmlType, int newLevel) {
        return new BookmarkTag(this);
    }

    @Override
    public String tagNodeName() {
        return "bookmark";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:bookmark", 26, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[bookmark]");
    }

    @Override
    public int getXmlType() {
        return 26;
    }

    @Override
    public String toString() {
        return "<wr:bookmark ... />";
    }

}
