package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.SanityCheck;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class EndSwitchTag extends BaseTag {

    /**
     * keepBags is stored as level. A node-body form is allowed only when it is empty.
     */
    public EndSwitchTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 22, 0);
        level = keepBags;
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    /**
     * Builds from an EndIfTag copy and then sets the given level. SanityCheck.check runs before
     * the overwrite.
     */
    public EndSwitchTag(EndIfTag copy, int newLevel) {
        super(copy);
        SanityCheck.check();
        level = newLevel;
    }

    EndSwitchTag(EndSwitchTag copy) {
        super(copy);
    }

    @Override
    public EndSwitchTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so the copy keeps the original level.
        return new EndSwitchTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "end-switch";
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
        return toTagText("</wr:switch", 1, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text is the closing half of a switch display.
        return toDisplay(pnMaxLength, ":switch]");
    }

    @Override
    public Element dup(boolean deep) {
        return new EndSwitchTag(this);
    }

    @Override
    public int getXmlType() {
        return 22;
    }


    @Override
    public String toString() {
        return "</wr:switch[" + level + "]>";
    }

}
