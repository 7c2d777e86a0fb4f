package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Checks;

/**
 * The end of a drill-down group.
 */
public class EndDrillDownTag extends BaseTag {
    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    EndDrillDownTag(EndDrillDownTag template) {
        super(template);
    }

    /**
     * Make a copy of this tag at the given level.
     */
    public EndDrillDownTag(EndDrillDownTag template, int pos) {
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
    public EndDrillDownTag(Map tag, boolean fElementsOk, int pos, boolean fAtTop) throws TagException {
        // 25 is the XML type. getXmlType returns the same number, and the two must stay equal.
        super(tag, 25, 0);
        level = pos;
        // This end tag is rejected whenever elements are allowed, whatever fAtTop is.
        if (fElementsOk)
            throw new TagException(12, this);
    }


    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public EndDrillDownTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored. The (template, pos) constructor is the one that sets
        // a new level.
        return new EndDrillDownTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName () {
        return "end-drillDown";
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
        return toTagText("</wr:drillDown", 1, false);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, ":drillDown]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 25;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        // Unlike the other end tags, the level is not included here.
        return "</wr:drillDown>";
    }

}
