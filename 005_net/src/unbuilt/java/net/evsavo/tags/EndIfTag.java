package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.SanityCheck;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class EndIfTag extends BaseTag {

    /**
     * keepBags is stored as level. Unlike end-forEach, a node-body form is allowed here when it is
     * empty.
     */
    public EndIfTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 3, 0);
        level = keepBags;
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    /**
     * Copy with a replacement level. SanityCheck.check runs before the level is overwritten.
     */
    public EndIfTag(EndIfTag copy, int newLevel) {
        super(copy);
        SanityCheck.check();
        level = newLevel;
    }

    EndIfTag(EndIfTag copy) {
        super(copy);
    }

    @Override
    public EndIfTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so the copy keeps the original level.
        return new EndIfTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "end-if";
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
        return toTagText("</wr:if", 1, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text closes the "[if:" form shown by IfTag.
        return toDisplay(pnMaxLength, ":if]");
    }

    @Override
    public Element dup(boolean deep) {
        return new EndIfTag(this);
    }

    @Override
    public int getXmlType() {
        return 3;
    }


    @Override
    public String toString() {
        return "</wr:if[" + level + "]>";
    }

}
