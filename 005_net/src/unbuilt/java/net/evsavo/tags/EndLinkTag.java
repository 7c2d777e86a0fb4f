package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.SanityCheck;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class EndLinkTag extends BaseTag {

    /**
     * keepBags is stored as level, not passed to the base. Any node-body form throws, empty or
     * not.
     */
    public EndLinkTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 4, 0);
        level = keepBags;
        if (nodeBody)
            throw new TagException(12, this);
    }

    /**
     * Copy with a replacement level. SanityCheck.check runs before the level is overwritten.
     */
    public EndLinkTag(EndLinkTag copy, int newLevel) {
        super(copy);
        SanityCheck.check();
        level = newLevel;
    }

    EndLinkTag(EndLinkTag copy) {
        super(copy);
    }

    @Override
    public EndLinkTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so the copy keeps the original level.
        return new EndLinkTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "end-link";
    }

    public int getMode() {
        // Closing tags always report mode -1.
        return -1;
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("</wr:link", 1, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text closes the "[link:" form shown by LinkTag.
        return toDisplay(pnMaxLength, ":link]");
    }

    @Override
    public Element dup(boolean deep) {
        return new EndLinkTag(this);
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
