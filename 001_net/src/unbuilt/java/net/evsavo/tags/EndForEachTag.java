package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Checks;

/**
 * The end of a group of tags that will be repeated.
 */
public class EndForEachTag extends BaseTag {
    /**
     * {@link #getAttribute} key for deleting the table row.
     */
    public static final String PROP_DELETE_ROW = "deleteRow";
    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    EndForEachTag(EndForEachTag template) {
        super(template);
    }

    /**
     * Make a copy of this tag at the given level.
     */
    public EndForEachTag(EndForEachTag template, int pos) {
        super(template);
        Checks.check();
        level = pos;
    }

    /**
     * This constructor builds the tag from its attributes.
     *
     * @param tag the attributes to process.
     * @throws TagException
     */
    public EndForEachTag(Map tag, boolean fElementsOk, int pos, boolean fAtTop) throws TagException {
        // 2 is the XML type. getXmlType returns the same number, and the two must stay equal.
        super(tag, 2, 0);
        level = pos;
        // This end tag is rejected whenever elements are allowed, whatever fAtTop is.
        if (fElementsOk)
            throw new TagException(12, this);
    }


    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public EndForEachTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored. The (template, pos) constructor is the one that sets
        // a new level.
        return new EndForEachTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName () {
        return "end-forEach";
    }

    /**
     * Return the mode for this tag.
     */
    public int getMode() {
        return -1;
    }

    /**
     * Return this tag as a string.
     *
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("</wr:forEach", 1, false);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, ":forEach]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 2;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        // The level is shown in brackets. For example, level 2 gives "</wr:forEach[2]>".
        return "</wr:forEach[" + level + "]>";
    }

}
