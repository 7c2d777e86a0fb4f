package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.SanityCheck;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class EndForEachTag extends BaseTag {

    /**
     * Attribute name for deleting the row.
     */
    public static final String PROP_DELETE_ROW = "deleteRow";

    /**
     * keepBags is stored as level, not passed to the base. Any node-body form throws, empty or
     * not.
     */
    public EndForEachTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 2, 0);
        level = keepBags;
        if (nodeBody)
            throw new TagException(12, this);
    }

    /**
     * Copy with a replacement level. SanityCheck.check runs before the level is overwritten.
     */
    public EndForEachTag(EndForEachTag copy, int newLevel) {
        super(copy);
        SanityCheck.check();
        level = newLevel;
    }

    EndForEachTag(EndForEachTag copy) {
        super(copy);
    }

    @Override
    public EndForEachTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so the copy keeps the original level.
        return new EndForEachTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "end-forEach";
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
        return toTagText("</wr:forEach", 1, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text closes the "[forEach:" form shown by ForEachTag.
        return toDisplay(pnMaxLength, ":forEach]");
    }

    @Override
    public Element dup(boolean deep) {
        return new EndForEachTag(this);
    }

    @Override
    public int getXmlType() {
        return 2;
    }


    @Override
    public String toString() {
        return "</wr:forEach[" + level + "]>";
    }

}
