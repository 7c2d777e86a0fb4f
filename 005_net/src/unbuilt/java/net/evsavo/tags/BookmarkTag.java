package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class BookmarkTag extends BaseTag {

    /**
     * keepBags is always 0 for a bookmark. Construction fails unless the tag is a node body or is
     * empty.
     */
    public BookmarkTag(Map atts, boolean nodeBody, boolean isEmpty) throws TagException {
        super(atts, 26, 0);
        if ((false == nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    BookmarkTag(BookmarkTag copy) {
        super(copy);
    }

    @Override
    public BookmarkTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so every duplicate is a plain copy.
        return new BookmarkTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "bookmark";
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        // The type passed here matches getXmlType; keep the two in step.
        return toTagText("<wr:bookmark", 26, true);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[bookmark]");
    }

    @Override
    public Element dup(boolean deep) {
        return new BookmarkTag(this);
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
