package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.SanityCheck;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class EndDrillDownTag extends BaseTag {

    /**
     * keepBags is stored as level. Any node-body form throws, whether it is empty or not.
     */
    public EndDrillDownTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 25, 0);
        level = keepBags;
        if (nodeBody)
            throw new TagException(12, this);
    }

    /**
     * Copy with a new level. SanityCheck.check runs before the copied level is overwritten.
     */
    public EndDrillDownTag(EndDrillDownTag copy, int newLevel) {
        super(copy);
        SanityCheck.check();
        level = newLevel;
    }

    EndDrillDownTag(EndDrillDownTag copy) {
        super(copy);
    }

    @Override
    public EndDrillDownTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so the copy keeps the original level.
        return new EndDrillDownTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "end-drillDown";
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
        return toTagText("</wr:drillDown", 1, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text is the closing half of the "[drillDown" form.
        return toDisplay(pnMaxLength, ":drillDown]");
    }

    @Override
    public Element dup(boolean deep) {
        return new EndDrillDownTag(this);
    }

    @Override
    public int getXmlType() {
        return 25;
    }


    @Override
    public String toString() {
        return "</wr:drillDown>";
    }

}
