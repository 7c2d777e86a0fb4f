package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Checks;

/**
 * The end of an if group.
 */
public class EndIfTag extends BaseTag {
    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    EndIfTag(EndIfTag template) {
        super(template);
    }

    /**
     * Make a copy of this tag at the given level.
     */
    public EndIfTag(EndIfTag template, int pos) {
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
    public EndIfTag(Map tag, boolean fElementsOk, int pos, boolean fAtTop) throws TagException {
        // 3 is the XML type. getXmlType returns the same number, and the two must stay equal.
        super(tag, 3, 0);
        level = pos;
        // Unlike forEach, an end-if is allowed where elements are allowed, as long as it is at the
        // top.
        if (fElementsOk && !fAtTop)
            throw new TagException(12, this);
    }


    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public EndIfTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored. The (template, pos) constructor is the one that sets
        // a new level.
        return new EndIfTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName () {
        return "end-if";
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
        return toTagText("</wr:if", 1, false);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, ":if]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 3;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        // The level is shown in brackets. For example, level 1 gives "</wr:if[1]>".
        return "</wr:if[" + level + "]>";
    }

}
