package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class LinkTag extends BaseTag {

    public static final String LINK_HYPERLINK = "link";
    public static final String LINK_BOOKMARK = "bookmark";
    public static final String LINK_DRILLDOWN = "drill-down";


    LinkTag(LinkTag copy) {
        super(copy);
    }

    public LinkTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 10, keepBags);
        // url moves to select unchanged; unlike ImportTag, no "!" is added. An existing select is
        // overwritten.
        if (containsAttribute("url")) {
            attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }
        // A node-body form is allowed only when it is empty.
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(11, this);
    }

    @Override
    public LinkTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored.
        return new LinkTag(this);
    }

    /** @return the tag node name for this node. */
    @Override
    public String tagNodeName() {
        return "link";
    }

    /** Convert to the tag's text.
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:link", 10, false);
    }

    /** Convert to a nice text version for this node.
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text pairs with ":link]" from EndLinkTag.
        return toDisplay(pnMaxLength, "[link:");
    }

    @Override
    public Element dup(boolean deep) {
        return new LinkTag(this);
    }

    @Override
    public int getXmlType() {
        return 10;
    }

    @Override
    public String toString() {
        // Unlike the other paired tags, this text omits the level.
        return "<wr:link >";
    }

}
