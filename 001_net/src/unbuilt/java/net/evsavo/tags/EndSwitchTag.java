package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Checks;

/**
 * The end of a switch group.
 */
public class EndSwitchTag extends BaseTag {
    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    EndSwitchTag(EndSwitchTag template) {
        super(template);
    }

    /**
     * Make a copy of a tag at the given level.
     */
    public EndSwitchTag(EndIfTag template, int pos) {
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
    public EndSwitchTag(Map tag, boolean fElementsOk, int pos, boolean fAtTop) throws TagException {
        // 22 is the XML type. getXmlType returns the same number, and the two must stay equal.
        super(tag, 22, 0);
        level = pos;
        // Like end-if, an end-switch is rejected only when elements are allowed and it is not at
        // the top.
        if (fElementsOk && !fAtTop)
            throw new TagException(12, this);
    }


    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public EndSwitchTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored. The (template, pos) constructor is the one that sets
        // a new level.
        return new EndSwitchTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName () {
        return "end-switch";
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
        return toTagText("</wr:switch", 1, false);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, ":switch]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 22;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        // The level is shown in brackets. For example, level 2 gives "</wr:switch[2]>".
        return "</wr:switch[" + level + "]>";
    }

}
