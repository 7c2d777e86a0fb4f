/*
 * Opens a link block at a nesting level under xml type 10. It is ended by an EndLinkTag and
 * written back as "<wr:link" through toTagText.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:link&gt; tag. It is ended by a {@link EndLinkTag}.
 */
public class LinkTag extends BaseTag{

    public final static String LINK_HYPERLINK = "link";
    public final static String LINK_BOOKMARK = "bookmark";
    public final static String LINK_DRILLDOWN = "drill-down";

    LinkTag(LinkTag org) {
        super(org);
    }

    public LinkTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 10, level);

        // A url attribute is moved to select as is, with no "!" prefix as ImportTag adds, and
        // replaces any select already present. The url key itself is removed.
        if (containsAttribute("url")) {
            attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }
        // The check uses the caller's hasSelect, so a select moved from url is not seen here. A
        // select without closedOnSelect fails with code 11.
        if (hasSelect && !closedOnSelect)
            throw new TagException(11, this);
    }

    @Override
    public LinkTag duplicate(int newXmlType, int newLevel) {
        return new LinkTag(this);
    }

    @Override
    public String tagNodeName() {
        return "link";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:link", 10, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[link:");
    }

    @Override
    public int getXmlType() {
        return 10;
    }

    @Override
    public String toString() {
        return "<wr:link >";
    }

}
